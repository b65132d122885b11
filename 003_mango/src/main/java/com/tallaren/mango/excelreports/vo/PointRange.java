/*
 * Ties one data point to a named range in a report workbook, exporting the point by xid and
 * importing it by looking that xid up. validate checks that the point exists and is readable, and
 * that the range name is non-empty with no period. It also checks that a non-numeric point is not
 * paired with a rollup it cannot handle, and that the workbook holds a matching range: either the
 * bare name, or name.suffix with a suffix allowed for the point's data type. Each matched range is
 * recorded in a set the caller shares, so the same range is flagged if assigned again.
 */
package com.tallaren.mango.excelreports.vo;

import com.tallaren.mango.excelreports.rt.ExcelReportWorkItem;
import com.tallaren.mango.excelreports.rt.ExcelStatisticsGenerator;
import com.serotonin.json.JsonException;
import com.serotonin.json.JsonReader;
import com.serotonin.json.ObjectWriter;
import com.serotonin.json.spi.JsonProperty;
import com.serotonin.json.spi.JsonSerializable;
import com.serotonin.json.type.JsonObject;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableJsonException;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.PermissionException;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.v1.model.time.RollupEnum;
import com.serotonin.util.SerializationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PointRange implements JsonSerializable, Serializable{
	
	/**
	 * Not a JsonProperty; JSON carries it as pointXid instead.
	 */
	private int dataPointId;
	@JsonProperty
	private String namedRange;
	
	public int getDataPointId() {
		return dataPointId;
	}
	public void setDataPointId(int dataPointId) {
		this.dataPointId = dataPointId;
	}
	public String getNamedRange() {
		return namedRange;
	}
	public void setNamedRange(String namedRange) {
		this.namedRange = namedRange;
	}
	
	@Override
	public void jsonWrite(ObjectWriter writer) throws IOException, JsonException {
		DataPointVO vo = DataPointDao.getInstance().get(this.dataPointId);
		if(vo != null) {
			writer.writeEntry("pointXid", vo.getXid());
		}
	}

	@Override
	public void jsonRead(JsonReader reader, JsonObject jsonObject) throws JsonException {
		String text = jsonObject.getString("pointXid");
		if(text == null) {
			throw new TranslatableJsonException("excelreports.emport.point.missingAttr", "pointXid");
		}else {
			DataPointVO vo = DataPointDao.getInstance().getByXid(text);
			if(vo == null) {
				throw new TranslatableJsonException("excelreports.emport.pointDNE", text);
			}else {
				this.dataPointId = vo.getId();
			}
		}
	}
	
	private static final long serialVersionUID = -1L;
	private static final int version = 1;
	
	/**
	 * Stream order is the version int, then the point id, then the range name. readObject reads
	 * the same order and skips the body for any version other than 1.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(version);
		out.writeInt(dataPointId);
		SerializationHelper.writeSafeUTF(out, namedRange);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int ver = in.readInt();
		if(ver==1){
			this.dataPointId = in.readInt();
			this.namedRange = SerializationHelper.readSafeUTF(in);
		}
	}

	public void validate(ProcessResult response, String seriesPrefix, int position,
			List<String> availableNamedRanges, Set<String> otherNamedRanges, User user, RollupEnum rollup) {
		// With seriesPrefix timeSeries[0] and position 2, messages go under
		// timeSeries[0].points[2].
		String prefix = seriesPrefix + ".points[" + position + "]";
		
		//Ensure the point exists/user can read it/etc.
		DataPointVO vo = DataPointDao.getInstance().get(this.dataPointId);
		if(vo == null){
			response.addContextualMessage(prefix, ".excelreports.vaildate.pointDNE");
			return;
		}
		
		// A failed read check adds a message, but validation goes on.
		try{
			Permissions.ensureDataPointReadPermission(user, DataPointDao.getInstance().getDataPoint(this.dataPointId, false));
		}catch(PermissionException e){
			response.addContextualMessage("points", "reports.vaildate.pointDNE");
		}
		
		// Periods are kept for the name.suffix form matched below, so a name containing one is
		// rejected before any matching.
		if(StringUtils.contains(namedRange, ".")){
			response.addContextualMessage(prefix + ".namedRange", "excelreports.validate.invalidNamedRangePeriod", namedRange);
			return;
		}else if(StringUtils.isEmpty(namedRange)){
			response.addContextualMessage(prefix + ".namedRange", "excelreports.validate.invalidNamedRangeEmpty");
			return;
		}
		
		// Only the three non-numeric types are checked. They pass when rollup is null or when its
		// nonNumericSupport is true.
		switch(vo.getPointLocator().getDataTypeId()){
		case DataTypes.ALPHANUMERIC:
		case DataTypes.BINARY:
		case DataTypes.MULTISTATE:
			if(rollup != null && !rollup.nonNumericSupport()){
				response.addContextualMessage(prefix, "excelreports.validate.incompatibleRollupForDataType", vo.getExtendedName());
				return;
			}
		}
		
		
		//Ensure the point has a named range
		boolean found = false;
		String matchedRange = null;
		// Example: namedRange temp and workbook range Temp.X split into Temp and X. Temp matches
		// ignoring case, then X must appear in the fill list for the point's type or in the point
		// auto fills. A range with two periods splits into three parts and never matches. A range
		// with no period must equal the name ignoring case. The loop stops at the first match.
		for(String workbookRange : availableNamedRanges){
			if(workbookRange.contains(".")){
				String[] parts = workbookRange.split("\\.");
				if(parts.length == 2 && parts[0].equalsIgnoreCase(namedRange)){
					//Check multistate/binary
					switch(vo.getPointLocator().getDataTypeId()){
					case DataTypes.MULTISTATE:
					case DataTypes.BINARY:
						for(String s : ExcelStatisticsGenerator.availableStartsAndRuntimeListFills){
							if(s.equalsIgnoreCase(parts[1])){
								found = true;
								matchedRange = workbookRange;
								break;
							}
						}
						break;
					case DataTypes.NUMERIC:
						for(String s : ExcelStatisticsGenerator.availableNumericStatisticFills){
							if(s.equalsIgnoreCase(parts[1])){
								found = true;
								matchedRange = workbookRange;
								break;
							}
						}
						break;
					case DataTypes.ALPHANUMERIC:
						for(String s : ExcelStatisticsGenerator.availableValueChangeCounterFills){
							if(s.equalsIgnoreCase(parts[1])){
								found = true;
								matchedRange = workbookRange;
								break;
							}
						}
						break;
					default:
						break;
					}
					if(!found){
						for(String s : ExcelReportWorkItem.pointAutoFills){
							if(s.equalsIgnoreCase(parts[1])){
								found = true;
								matchedRange = workbookRange;
								break;
							}
						}
					}
				}
			}else if(workbookRange.equalsIgnoreCase(namedRange)){
				found = true;
				matchedRange = workbookRange;
			}
			if(found) break;
		}
		
		if(!found){
			response.addContextualMessage(prefix + ".namedRange", "excelreports.validate.unmatchedNamedRange", namedRange);
		}
		
		// Both the matched workbook name and the point's own name are recorded, so a later point
		// claiming either is flagged. With no match, only the duplicate check runs and nothing is
		// added.
		if(otherNamedRanges.contains(matchedRange) || otherNamedRanges.contains(namedRange)){
			response.addContextualMessage(prefix + ".namedRange", "excelreports.validate.rangeAlreadyAssigned", namedRange);
		}else{
			if(!StringUtils.isEmpty(matchedRange)){
				otherNamedRanges.add(matchedRange);

				if(!matchedRange.equalsIgnoreCase(namedRange)){
					otherNamedRanges.add(namedRange);
				}
			}
		}
		
	}

}

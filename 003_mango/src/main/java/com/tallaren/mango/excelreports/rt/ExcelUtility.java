/*
 * Shared helpers for writing values into workbook cells found through defined names. The name
 * lookups validate a name and return null when the workbook has no such name, so callers treat an
 * absent template name as nothing to fill. The fill methods build the name as prefix.property,
 * resolve its single cell, create the sheet, row and cell if missing, and convert the value to a
 * matching cell type. Their errors are logged, not thrown.
 */
package com.tallaren.mango.excelreports.rt;

import com.serotonin.ShouldNeverHappenException;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.ImageValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;

import java.lang.reflect.Field;
import java.util.Date;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

abstract public class ExcelUtility {

    static final Log LOG = LogFactory.getLog(ExcelUtility.class);


    /**
     * Picks the cell type from the runtime class of value. Double, Integer, Date, NumericValue and
     * MultistateValue become numeric; String, AlphanumericValue and ImageValue become text;
     * Boolean and BinaryValue become boolean. A Date is stored as a date serial number, so it
     * needs a date format in the template to show as a date. Any other class throws
     * ShouldNeverHappenException.
     */
    protected void setCellValue(Cell cell, Object value){
        if(value instanceof Double){
            cell.setCellType(Cell.CELL_TYPE_NUMERIC);
            cell.setCellValue((Double)value);
        }else if(value instanceof NumericValue){
            cell.setCellType(Cell.CELL_TYPE_NUMERIC);
            cell.setCellValue(((NumericValue)value).getDoubleValue());
        }else if(value instanceof Date){
            cell.setCellType(Cell.CELL_TYPE_NUMERIC);
            cell.setCellValue((Date)value);
        }else if(value instanceof String){
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cell.setCellValue((String)value);
        }else if(value instanceof AlphanumericValue){
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cell.setCellValue(((AlphanumericValue)value).getStringValue());
        }else if(value instanceof Boolean){
            cell.setCellType(Cell.CELL_TYPE_BOOLEAN);
            cell.setCellValue((Boolean)value);
        }else if(value instanceof BinaryValue){
            cell.setCellType(Cell.CELL_TYPE_BOOLEAN);
            cell.setCellValue(((BinaryValue)value).getBooleanValue());
        }else if(value instanceof Integer){
            cell.setCellType(Cell.CELL_TYPE_NUMERIC);
            cell.setCellValue((Integer)value);
        }else if(value instanceof MultistateValue){
            cell.setCellType(Cell.CELL_TYPE_NUMERIC);
            cell.setCellValue(((MultistateValue)value).getIntegerValue());
        }else if(value instanceof ImageValue){
            cell.setCellType(Cell.CELL_TYPE_STRING);
            cell.setCellValue(((ImageValue)value).getFilename()); //TODO Better way?
        }else{
            throw new ShouldNeverHappenException("Unable to write a value of type: " + value.getClass().getName()+ " into a cell.");
        }
    }

    /**
     * Writes one given value. For example, namedRange pump1 with property count resolves the name
     * pump1.count. Only a single-cell name qualifies: a multi-cell one makes getCellReference
     * throw, which is logged, and the cell is left alone.
     */
    protected void autoFillCellUsingValue(Object value, Workbook wb, String namedRange, String autoFillProperty,  SpreadsheetVersion version){
        try{
            AreaReference myCell = ExcelUtility.getCellReference(namedRange+"."+autoFillProperty, wb, version);
            if(myCell != null){
                CellReference cellRef = myCell.getFirstCell();
                Cell cell = this.getCell(cellRef, wb);
                setCellValue(cell, value);
            }

        }catch(Exception e){
            LOG.error(e.getMessage());
        }
    }

    /**
     * Works like autoFillCellUsingValue, except the value is the bean property named
     * autoFillProperty, read through its getter by PropertyUtils.
     */
    protected void autoFillCellUsingBeanProperty(Object bean, Workbook wb, String namedRange, String autoFillProperty,  SpreadsheetVersion version){
        try{
            AreaReference myCell = ExcelUtility.getCellReference(namedRange+"."+autoFillProperty, wb, version);
            if(myCell != null){
                CellReference cellRef = myCell.getFirstCell();
                Cell cell = this.getCell(cellRef, wb);
                setCellValue(cell, PropertyUtils.getProperty(bean, autoFillProperty));
            }

        }catch(Exception e){
            LOG.error(e.getMessage());
        }
    }

    /**
     * Loop through all fields on the bean and attempt to fill the cell named after each one
     * @param bean
     * @param wb
     * @param namedRange
     * @param version
     */
    protected void autoFillCellUsingAllBeanProperties(Object bean, Workbook wb, String namedRange,  SpreadsheetVersion version){
        // getDeclaredFields covers only the bean class's own fields, private ones included, not
        // inherited ones, and in no guaranteed order. Each field is tried separately, so a failure
        // for one name never stops the rest.
        Field[] fields = bean.getClass().getDeclaredFields();
        for(Field field : fields){
            try{
                AreaReference myCell = ExcelUtility.getCellReference(namedRange+"."+field.getName(), wb, version);
                if(myCell != null){
                    CellReference cellRef = myCell.getFirstCell();
                    Cell cell = this.getCell(cellRef, wb);
                    setCellValue(cell, PropertyUtils.getProperty(bean, field.getName()));
                }
            }catch(Exception e){
                LOG.error(e.getMessage()); //VERY EXPECTED TO HAVE MANY FAILURES ON THIS CALL
            }
        }
    }

    /**
     * Never returns null, because a missing sheet, row or cell is created. A name that points at
     * an empty part of a template still gets a writable cell.
     */
    protected Cell getCell(CellReference cellRef, Workbook wb){
        Sheet sheet = wb.getSheet(cellRef.getSheetName());
        if (sheet == null)
            sheet = wb.createSheet(cellRef.getSheetName());
        Row row = sheet.getRow(cellRef.getRow());
        if (row == null)
            row = sheet.createRow(cellRef.getRow());
        Cell cell = row.getCell(cellRef.getCol());
        if (cell == null) {
            cell = row.createCell(cellRef.getCol());
            }
        return cell;
    }

    /**
     * Get the area reference of a named range even if it is actually a single cell
     * @param namedRange
     * @param wb
     * @param version
     * @return
     * @throws Exception
     */
    public static AreaReference getAreaOrCellReference(String namedRange, Workbook wb, SpreadsheetVersion version) throws Exception{
        // getAreaReference returns null for an unknown name without throwing, so the fallback runs
        // only when the name exists but fails the area checks. Example: a name on the single cell
        // A1 fails the single-cell test there and is returned by getCellReference instead.
        try{
            return getAreaReference(namedRange, wb, version);
        }catch(Exception e){
            return getCellReference(namedRange, wb, version);
        }
    }

    
    /**
     * Given a named range return an area reference or throw Exception 
     * @param namedRange
     * @param wb
     * @param version
     * @return
     * @throws Exception
     */
    public static AreaReference getAreaReference(String namedRange, Workbook wb, SpreadsheetVersion version) throws Exception{
        Name name = wb.getName(namedRange);
        if (name == null) 
            return null;
        
        if (name.isDeleted()) {
            throw new Exception("Name has been deleted for named range: " + namedRange);
        }
        
        if (name.isFunctionName()) {
            throw new Exception("Name refers to function, should refer to cell or area for named range: " + namedRange);
        }
        
        String formula = name.getRefersToFormula();
        AreaReference aref = new AreaReference(formula, version);
        
        CellReference firstCell = aref.getFirstCell();
        CellReference lastCell = aref.getLastCell();
        
        // Rejects two-dimensional blocks. A1:A5 and A1:E1 pass, but A1:B5 fails because both its
        // column and its row differ.
        if((firstCell.getCol() != lastCell.getCol()) && (firstCell.getRow() != lastCell.getRow()))
            throw new Exception("Area reference should be a row or column for named range: " + namedRange);
    
        // A list needs at least two cells; a one-cell name must be read with getCellReference.
        if (aref.isSingleCell()) 
            throw new Exception("Can't insert list of values into single cell for named range: " + namedRange);
        
        //Ensure this range is contiguously build for our use
        if(!AreaReference.isContiguous(formula)) {
            throw new Exception("Area reference should be contiguous for named range: " + namedRange);
        } 

        return aref;
    }

    /**
     * Counterpart of getAreaReference for names that must point at exactly one cell. It follows
     * the same rules: null for an unknown name, an exception for a deleted or function name.
     */
    public static AreaReference getCellReference(String namedRange, Workbook wb, SpreadsheetVersion version) throws Exception{
        Name name = wb.getName(namedRange);
        if (name == null) 
            return null;
        
        if (name.isDeleted()) {
            throw new Exception("Name has been deleted for named range: " + namedRange);
        }
        
        if (name.isFunctionName()) {
            throw new Exception("Name refers to function, should refer to cell or area for named range: " + namedRange);
        }
        
        String formula = name.getRefersToFormula();
        AreaReference aref = new AreaReference(formula, version);
        
        if(!aref.isSingleCell()) 
            throw new Exception("Excpected single cell for named range: " + namedRange);
        
        //Ensure this range is contiguously build for our use
        if(!AreaReference.isContiguous(formula)) {
            throw new Exception("Area reference should be contiguous for named range: " + namedRange);
        } 

        return aref;
    }
}

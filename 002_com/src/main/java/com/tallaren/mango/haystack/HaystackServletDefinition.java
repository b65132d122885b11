/*
 * Mounts a Haystack HTTP endpoint that exposes the platform's data points read-only. getServlet
 * wraps a RealtimeDataPointDatabase in a servlet with an authentication scheme. Reads walk the
 * current HTTP user's view of the real-time value cache and turn each point into a Haystack dict
 * keyed by its XID. hisRead looks a point up by XID, checks read permission and converts the
 * values stored between two timestamps. Navigation, watches, writes, history writes and actions
 * all throw UnsupportedOperationException.
 */
package com.tallaren.mango.haystack;

import com.tallaren.mango.haystack.servlet.HaystackMangoAuthenticationScheme;
import com.tallaren.mango.haystack.servlet.HaystackServlet;
import com.tallaren.mango.util.exception.NotFoundException;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.RealTimeDataPointValue;
import com.serotonin.m2m2.rt.dataImage.RealTimeDataPointValueCache;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.projecthaystack.HBool;
import org.projecthaystack.HDateTime;
import org.projecthaystack.HDateTimeRange;
import org.projecthaystack.HDict;
import org.projecthaystack.HDictBuilder;
import org.projecthaystack.HGrid;
import org.projecthaystack.HHisItem;
import org.projecthaystack.HMarker;
import org.projecthaystack.HNA;
import org.projecthaystack.HNum;
import org.projecthaystack.HRef;
import org.projecthaystack.HStr;
import org.projecthaystack.HUri;
import org.projecthaystack.HVal;
import org.projecthaystack.HWatch;
import org.projecthaystack.server.HOp;
import org.projecthaystack.server.HServer;
import org.projecthaystack.server.HStdOps;

public class HaystackServletDefinition extends ServletDefinition {

    @Override
    public HttpServlet getServlet() {
        // Each servlet gets its own database and authentication scheme; the database keeps no
        // per-user state, because every lookup reads the HTTP user at call time.
        return new HaystackServlet(new HaystackMangoAuthenticationScheme(), new RealtimeDataPointDatabase());
    }

    @Override
    public String getUriPattern() {
        // The trailing wildcard sends every path below /haystack to this one servlet.
        return "/haystack/*";
    }

    
    /**
     * Read-only Haystack server over the real-time data point values
     */
    public static class RealtimeDataPointDatabase extends HServer
    {
        /**
         * Only these four operations are advertised through ops(); read is served by iterator and
         * onReadById, hisRead by onHisRead.
         */
        private final HOp[] ops = new HOp[]
        {
              HStdOps.about,
              HStdOps.ops,
              HStdOps.read,
              HStdOps.hisRead
        };
        
        /**
         * Built once when the server object is created, so the host name is resolved a single time
         * rather than on every about request.
         */
        private final HDict about = new HDictBuilder()
             .add("serverName",     hostName())
             .add("vendorName",     "Mango Haystack")
             .add("vendorUri",      HUri.make("http://tallaren.com/"))
             .add("productName",    "Mango Haystack")
             .add("productVersion", "1.0.0")
             .add("productUri",     HUri.make("http://tallaren.com/"))
             .add("moduleName",     "Mango Haystack")
             .add("moduleVersion",  "1.0.0")
             .add("moduleUri",      HUri.make("http://tallaren.com/")).toDict();
        
        
        public HOp[] ops() { return ops; }
        
        protected HDict onAbout() { return about; }

        /**
         * Every exception from the lookup is swallowed, so a failed name lookup cannot stop the
         * server object from being constructed.
         */
        private static String hostName()
        {
              try
              {
                 return InetAddress.getLocalHost().getHostName();
              }
              catch(Exception e)
              {
                 return "Unknown";
              }
        }

        /**
         * Builds a fresh snapshot on each call: the current HTTP user's cache view is converted
         * into dicts, so filtered reads see only points in that user's view, with the values they
         * hold at the moment of the request.
         */
        protected Iterator<HDict> iterator() { 
            User user = Common.getHttpUser();
            List<RealTimeDataPointValue> values = RealTimeDataPointValueCache.instance.getUserView(user);
            List<HDict> data = createData(values);
            return data.iterator();
        }
        
        /*
         * Nav trees are not supported
         */
        protected HGrid onNav(String navId) {
            throw new UnsupportedOperationException(); 
        }
        protected HDict onNavReadByUri(HUri uri) {
            throw new UnsupportedOperationException();
        }

        /*
         * No watch support
         */
        protected HWatch onWatchOpen(String dis, HNum lease) {
            throw new UnsupportedOperationException();
        }
        protected HWatch[] onWatches() { 
            throw new UnsupportedOperationException();
        }
        protected HWatch onWatch(String id) { 
            throw new UnsupportedOperationException();
        }

        /*
         * No writing
         */
        protected HGrid onPointWriteArray(HDict rec) {
            throw new UnsupportedOperationException();
        }
        protected void onPointWrite(HDict rec, int level, HVal val, String who, HNum dur, HDict opts) {
            throw new UnsupportedOperationException();
        }
        
        /**
         * Resolves the record's xid tag, which buildPointHDict writes on every point, to a data
         * point; an unknown xid raises NotFoundException before anything else is done.
         */
        protected HHisItem[] onHisRead(HDict rec, HDateTimeRange range) {
            User user = Common.getHttpUser();
            String xid = rec.getStr("xid");
            // Both ends of the range are passed to the DAO as epoch milliseconds.
            HDateTime start = range.start;
            HDateTime end = range.end;
            DataPointVO vo =  DataPointDao.getInstance().getByXid(xid);
            if(vo == null)
                throw new NotFoundException();
            
            // Checked before the query, so no values of a point the user cannot read are fetched.
            Permissions.ensureDataPointReadPermission(user, vo);
            
            ArrayList<HHisItem> results = new ArrayList<>();
            // The callback runs once for each stored value, in the order the DAO delivers them,
            // and appends one history item per value.
            Common.databaseProxy.newPointValueDao().getPointValuesBetween(vo.getId(), start.millis(), end.millis(), (value, row) -> {
                HVal val = HNA.VAL;

                // Image values are never sent (NA), nor those of any other data type.
                switch (vo.getPointLocator().getDataTypeId()) {
                    case DataTypes.IMAGE:
                        val = HNA.VAL;
                        break;
                    case DataTypes.ALPHANUMERIC:
                        val = HStr.make(value.getStringValue());
                    break;
                    case DataTypes.BINARY:
                        val = HBool.make(value.getBooleanValue());
                        break;
                    case DataTypes.MULTISTATE:
                        val = HNum.make(value.getIntegerValue());
                        break;
                    case DataTypes.NUMERIC:
                        val = HNum.make(value.getDoubleValue());
                        break;
                    default:
                        break;
                }
                // Every stored value adds a row with its own timestamp, including rows sent as NA,
                // so the item count matches the stored values.
                results.add(HHisItem.make(HDateTime.make(value.getTime()), val));
            });
            
            // The array is sized to the list so toArray fills it directly; an empty range gives an
            // empty array, not null.
            return results.toArray(new HHisItem[results.size()]);
        }
        
        protected void onHisWrite(HDict rec, HHisItem[] items) { 
            throw new UnsupportedOperationException();
        }

        /*
         * Don't do any invokes
         */
        protected HGrid onInvokeAction(HDict rec, String action, HDict args) { 
            throw new UnsupportedOperationException();
        }

        /**
         * Scans the user's cache view in order for a matching XID, since ids are built from XIDs;
         * returns null when the point is absent or outside the view.
         */
        protected HDict onReadById(HRef id) {
            User user = Common.getHttpUser();
            List<RealTimeDataPointValue> values = RealTimeDataPointValueCache.instance.getUserView(user);
            for(RealTimeDataPointValue value : values) {
                if(value.getXid().equals(id.val))
                    return buildPointHDict(value);
            }
            
            return null;
        }

        
        /**
         * Keeps the input order and produces one dict per cache value; an empty view yields an
         * empty list.
         */
        protected List<HDict> createData(List<RealTimeDataPointValue> values) {
            List<HDict> data = new ArrayList<>();
            for(RealTimeDataPointValue value : values)
               data.add(buildPointHDict(value));
            return data;
        }
        
        private HDict buildPointHDict(RealTimeDataPointValue value) {
            HDictBuilder b = new HDictBuilder();            

            // The id is a ref built from the XID, which is what onReadById matches against; the
            // xid tag below carries the same text as a string for onHisRead.
            b.add("id", HRef.make(value.getXid()));
            
            //Common values
            b.add("deviceName", HStr.make(value.getDeviceName()))
                .add("point", HMarker.VAL)
                .add("currentValue", HMarker.VAL)
                .add("name", HStr.make(value.getPointName()))
                .add("pointType", HStr.make(value.getPointType()))
                .add("xid", HStr.make(value.getXid()))
                .add("readPermission", HStr.make(value.getReadPermission()))
                .add("setPermission", HStr.make(value.getSetPermission()))
                .add("timestamp", HNum.make(value.getTimestamp()))
                .add("status", HStr.make(value.getStatus()))
                .add("renderedValue", HStr.make(value.getRenderedValue()));
            
            // Null when the point has no current value; each value-bearing type then sends NA
            // instead.
            PointValueTime currentValue = value.getRealTimeValue();
            // Unlike onHisRead, this switches on the cache value's own data type and also adds a
            // dataType tag; an unknown type adds neither dataType nor value.
            switch (value.getDataTypeId()) {
                case DataTypes.ALPHANUMERIC:
                    b.add("dataType", HStr.make("ALPHANUMERIC"));
                    b.add("value", currentValue == null ? HNA.VAL : HStr.make(currentValue.getStringValue()));
                    break;
                case DataTypes.BINARY:
                    b.add("dataType", HStr.make("BINARY"));
                    b.add("value", currentValue == null ? HNA.VAL : HBool.make(currentValue.getBooleanValue()));
                    break;
                case DataTypes.MULTISTATE:
                    b.add("dataType", HStr.make("MULTISTATE"));
                    b.add("value", currentValue == null ? HNA.VAL : HNum.make(currentValue.getIntegerValue()));
                    break;
                case DataTypes.NUMERIC:
                    b.add("dataType", HStr.make("NUMERIC"));
                    b.add("value", currentValue == null ? HNA.VAL : HNum.make(currentValue.getDoubleValue()));
                    break;
                case DataTypes.IMAGE:
                    b.add("dataType", HStr.make("IMAGE"));
                    b.add("value", HNA.VAL);
                    break;
                default:
                    break;
            }

            //Units handled separately, we may not have a unit
            if(value.getUnit() != null)
                b.add("unit", HStr.make(value.getUnit()));
            else
                b.add("unit", HNA.VAL);

            // Every dict carries a unit tag, holding either the unit string or NA.
            return b.toDict();
        }
    }
    
    

}

/*
 * Exposes REST endpoints under /v1/bacnet_discovery for finding BACnet devices and reading a
 * remote device's object list. whois builds a BACnetDiscovery from a named local device config and
 * stores it on the calling user. whois-update and device-object-list later fetch it back with
 * getTestingUtility. object-list opens a local device from the configs saved in the
 * "bacnet.localDeviceList" system setting. Object list progress is polled and cancelled through
 * the static ObjectListRetriever.instance. Each endpoint runs checkUser first and turns any
 * exception into a 500 carrying the dsEdit.bacnet.scanError message.
 */
package com.serotonin.m2m2.web.mvc.rest.v1;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.npdu.NetworkUtils;
import com.serotonin.json.util.TypeDefinition;
import com.serotonin.m2m2.db.dao.SystemSettingsDao;
import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;
import com.serotonin.m2m2.web.mvc.rest.v1.message.RestProcessResult;
import com.serotonin.ma.bacnet.BACnetDiscovery;
import com.serotonin.ma.bacnet.BACnetDiscoveryData;
import com.serotonin.ma.bacnet.ObjectListRetriever;
import com.serotonin.ma.bacnet.device.LocalDeviceConfig;
import com.serotonin.ma.bacnet.device.LocalDeviceFactory;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(value="Discovery BACNet", description="Discovery BACNet")
@RestController
@RequestMapping("/v1/bacnet_discovery")
public class BacnetDiscoveryRestController extends MangoRestController{
	/**
	 * Static, so one logger serves every controller instance; it records each exception caught by
	 * the endpoints.
	 */
	private static Log LOG = LogFactory.getLog(BacnetDiscoveryRestController.class);
	
	public BacnetDiscoveryRestController(){
		LOG.info("Creating Discovery Rest Controller");
	}
	
	/**
	 * Builds a discovery over the local device config whose id is in the path and stores it with
	 * setTestingUtility. Later whois-update and device-object-list calls from the same user reach
	 * it through getTestingUtility. The body is only "OK"; discovery results come from polling
	 * whois-update.
	 */
	@ApiOperation(value = "Bacnet WhoIs")
	@RequestMapping(method = RequestMethod.POST, value = "/whois/{localDeviceConfig}")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<String> sendBACnetWhoIs(@PathVariable String localDeviceConfig, HttpServletRequest request){
		RestProcessResult<String> result = new RestProcessResult<String>(HttpStatus.OK);
		try{
			User user = checkUser(request, result);
			// checkUser reports failure through result. Throwing sends control to the shared
			// catch, which adds the scanError message before the response is built.
			if(!result.isOk()){
				throw new Exception("User cannot access this resource");
			}
			
			// Checked before any discovery is created, so anything it throws reaches the catch
			// without touching the user's stored utility.
			Permissions.ensureDataSourcePermission(user);
			BACnetDiscovery discovery = new BACnetDiscovery(Translations.getTranslations(), localDeviceConfig);
			user.setTestingUtility(discovery);
			return result.createResponseEntity("OK");
		}catch(Exception e){
			LOG.error(e, e);
			result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.bacnet.scanError", e.getLocalizedMessage()));
			return result.createResponseEntity();
		}
	}
	
	/**
	 * Polling endpoint: addUpdateInfo fills a fresh map on each call from the discovery stored by
	 * whois.
	 */
	@ApiOperation(value = "Bacnet WhoIs Update")
	@RequestMapping(method = RequestMethod.POST, value = "/whois-update")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<Map<String, Object>> bacnetWhoIsUpdate(HttpServletRequest request){
		RestProcessResult<Map<String, Object>> result = new RestProcessResult<Map<String, Object>>(HttpStatus.OK);
		try{
			User user = checkUser(request, result);
			if(!result.isOk()){
				throw new Exception("User cannot access this resource");
			}
			
			Map<String, Object> resultMap = new HashMap<String, Object>();
			BACnetDiscovery discovery = user.getTestingUtility(BACnetDiscovery.class);
			// If whois was never called for this user, nothing is stored and the response has no
			// body rather than an error.
			if(discovery == null)
				return result.createResponseEntity();
			else{
				discovery.addUpdateInfo(resultMap);
				return result.createResponseEntity(resultMap);
			}
		}catch(Exception e){
			LOG.error(e, e);
			result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.bacnet.scanError", e.getLocalizedMessage()));
			return result.createResponseEntity();
		}
	}
	
	/**
	 * Starts an object list retrieval using the local device held by the user's stored discovery.
	 * closeLocalDevice is false, so a failure to start does not release a device the discovery
	 * still uses.
	 */
	@ApiOperation(value = "Bacnet Device Object List")
	@RequestMapping(method = RequestMethod.POST, value = "/device-object-list")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<ProcessResult> sendDeviceObjectListRequest(@RequestBody BacnetDiscoveryObjectRequestBean bean, HttpServletRequest request){
		RestProcessResult<ProcessResult> result = new RestProcessResult<ProcessResult>(HttpStatus.OK);
		try{
			User user = checkUser(request, result);
			if(!result.isOk()){
				throw new Exception("User cannot access this resource");
			}
			BACnetDiscovery discovery = user.getTestingUtility(BACnetDiscovery.class);
			if(discovery != null){
				LocalDevice localDevice = discovery.getLocalDevice();
				return result.createResponseEntity(startObjectListRequest(localDevice, bean.getNetworkNumber(), bean.getMac(), bean.getRemoteDeviceId(), false));
			}
			else
				return result.createResponseEntity();
		}catch(Exception e){
			LOG.error(e, e);
			result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.bacnet.scanError", e.getLocalizedMessage()));
			return result.createResponseEntity();
		}
	}
	
	/**
	 * Starts an object list retrieval on a freshly obtained local device for the named config. A
	 * bad MAC or a failure to get the device comes back in the ProcessResult with an OK status,
	 * not as a 500.
	 */
	@ApiOperation(value = "Bacnet Object List")
	@RequestMapping(method = RequestMethod.POST, value = "/object-list/{localDeviceConfig}")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<ProcessResult> sendObjectListRequest(@PathVariable String localDeviceConfig, @RequestBody BacnetDiscoveryObjectRequestBean bean, HttpServletRequest request){
		RestProcessResult<ProcessResult> result = new RestProcessResult<ProcessResult>(HttpStatus.OK);
		try{
			User user = checkUser(request, result);
			if(!result.isOk()){
				throw new Exception("User cannot access this resource");
			}
			
			Permissions.ensureDataSourcePermission(user);
			ProcessResult procResult = new ProcessResult();
			
			// Test the MAC parameter
			try{
				NetworkUtils.toAddress(bean.getNetworkNumber(), bean.getMac());
			}catch(RuntimeException e){
				procResult.addGenericMessage("mod.bacnet.badMac");
			}
			
			// With no configured local devices at all, the request fails with a 500 before the id
			// lookup.
			List<LocalDeviceConfig> list = getLocalDeviceConfigs();
			if(list == null || list.size() == 0)
				throw new Exception("Local device not found.");
			
			// Returns null when no saved config has this id, which also ends in a 500.
			LocalDeviceConfig config = getLocalDeviceConfig(localDeviceConfig);
		
			if(config == null){
				throw new RuntimeException("Local device not found");
			}
			
			// Runs only when the MAC check added no message. true is passed so that
			// startObjectListRequest releases this device if the retrieval cannot start.
			if(!procResult.getHasMessages()){
				try{
					// Get the local device instance.
					LocalDevice localDevice = LocalDeviceFactory.getLocalDevice(config, null);
					return result.createResponseEntity(startObjectListRequest(localDevice, bean.getNetworkNumber(), bean.getMac(), bean.getRemoteDeviceId(), true));
				}catch(Exception e){
					// Covers failures in getting the local device; the text goes out as "error"
					// data with status OK.
					procResult.addData("error", e.getMessage());
				}
			}
			return result.createResponseEntity(procResult);
		}catch(Exception e){
			LOG.error(e, e);
			result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.bacnet.scanError", e.getLocalizedMessage()));
			return result.createResponseEntity();
		}
	}
	
	/**
	 * Polls the single static retrieval, which is shared by all users. With no retrieval, it
	 * reports done=true; this covers both before any request and after a finished one was
	 * consumed.
	 */
	@ApiOperation(value = "Bacnet Object List Update")
	@RequestMapping(method = RequestMethod.POST, value = "/object-list-update")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<ProcessResult> getObjectListUpdate(HttpServletRequest request){
		RestProcessResult<ProcessResult> result = new RestProcessResult<ProcessResult>(HttpStatus.OK);
		try{
			checkUser(request, result);
			if(!result.isOk()){
				throw new Exception("User cannot access this resource");
			}
			ProcessResult procResult = new ProcessResult();
			if (ObjectListRetriever.instance == null)
	            procResult.addData("done", true);
	        else {
	            // populateResult adds progress to procResult and reports whether the retrieval has
	            // finished.
	            boolean finished = ObjectListRetriever.instance.populateResult(procResult);
	            if (finished) {
	                BACnetDiscoveryData data = ObjectListRetriever.instance.getDiscoveryData();
	                // The finished list is handed over as the discovery data key. Clearing
	                // instance right after means the next poll reports done instead of repeating
	                // listId.
	                procResult.addData("listId", data.getKey());

	                // Mark the retrieval as having been consumed.
	                ObjectListRetriever.instance = null;
	            }
	        }
			return result.createResponseEntity(procResult);
		}catch(Exception e){
			LOG.error(e, e);
			result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.bacnet.scanError", e.getLocalizedMessage()));
			return result.createResponseEntity();
		}
	}
	
	/**
	 * Cancels the shared retrieval if there is one. It returns "OK" whether or not anything was
	 * running.
	 */
	@ApiOperation(value = "Bacnet Object List Cancel")
	@RequestMapping(method = RequestMethod.POST, value = "/object-list-cancel")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<String> cancelObjectListRequest(HttpServletRequest request){
		RestProcessResult<String> result = new RestProcessResult<String>(HttpStatus.OK);
		try{
			checkUser(request, result);
			if(!result.isOk()){
				throw new Exception("User cannot access this resource");
			}
			if (ObjectListRetriever.instance != null)
	            ObjectListRetriever.instance.cancel();
			return result.createResponseEntity("OK");
		}catch(Exception e){
			LOG.error(e, e);
			result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.bacnet.scanError", e.getLocalizedMessage()));
			return result.createResponseEntity();
		}
	}
	
	/**
	 * Looks up the remote device by id with a blocking call, then creates an ObjectListRetriever
	 * over it. The new object is not kept here; the update and cancel endpoints reach it through
	 * ObjectListRetriever.instance. On success the returned result is empty. On failure it holds
	 * "error", and the local device is released only when closeLocalDevice is true.
	 */
	private ProcessResult startObjectListRequest(LocalDevice localDevice, int networkNumber, String mac, int remoteDeviceId, boolean closeLocalDevice){
		ProcessResult result = new ProcessResult();
		try {
            RemoteDevice d = localDevice.getRemoteDeviceBlocking(remoteDeviceId);
            new ObjectListRetriever(localDevice, d, closeLocalDevice);
        }
        catch (Exception e) {
            LOG.warn(e);
            result.addData("error", e.getMessage());
            if (closeLocalDevice)
                LocalDeviceFactory.releaseLocalDevice(localDevice, null);
        }
			return result;
	}
	
	/**
	 * Lists the saved local device configs, or an empty list when none are saved, so clients can
	 * choose an id for the whois and object-list paths.
	 */
	@ApiOperation(value = "Bacnet Local Devices")
	@RequestMapping(method = RequestMethod.POST, value = "/local-devices")
	@ResponseBody
	@ResponseStatus(HttpStatus.OK)
	public ResponseEntity<List<LocalDeviceConfig>> localDeviceConfigs(HttpServletRequest request){
		RestProcessResult<List<LocalDeviceConfig>> result = new RestProcessResult<List<LocalDeviceConfig>>(HttpStatus.OK);
		try{
			checkUser(request, result);
			if(!result.isOk()){
				throw new Exception("User cannot access this resource");
			}
			return result.createResponseEntity(getLocalDeviceConfigs());
		}catch(Exception e){
			LOG.error(e, e);
			result.addRestMessage(HttpStatus.INTERNAL_SERVER_ERROR, new TranslatableMessage("dsEdit.bacnet.scanError", e.getLocalizedMessage()));
			return result.createResponseEntity();
		}
	}
	
	/**
	 * Reads the "bacnet.localDeviceList" setting as JSON typed as a List of LocalDeviceConfig. An
	 * unset setting yields an empty list, so callers never get null.
	 */
	private List<LocalDeviceConfig> getLocalDeviceConfigs() {
		List<LocalDeviceConfig> list = (List<LocalDeviceConfig>) SystemSettingsDao.instance.getJsonObject("bacnet.localDeviceList",
	                new TypeDefinition(List.class, LocalDeviceConfig.class));

	    if (list != null)
	        return list;
	    return new ArrayList<LocalDeviceConfig>();
	}
	
	/**
	 * Reloads the setting on every call and returns the first config whose id equals the argument,
	 * or null when none matches.
	 */
	private LocalDeviceConfig getLocalDeviceConfig(String localDeviceConfig){
		for (LocalDeviceConfig c : getLocalDeviceConfigs()) {
            if (c.getId().equals(localDeviceConfig))
                return c;
        }
		return null;
	}
}

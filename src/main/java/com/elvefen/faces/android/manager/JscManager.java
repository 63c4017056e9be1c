/*
 * Sends JSC and related service requests through CommandManager and handles their replies as an
 * HTTP callback listener. Each request method builds a Command, records it in mRequestCommandMap
 * under its tag and pushes it; callBackListener accepts only responses whose tag is still pending,
 * removes that entry and dispatches on the request id. Handlers parse the JSON result, may save
 * values to Freepp config, ask DeviceManager for missing agent profiles or send rule messages, and
 * report to the UI through JscPushMessage, usually with null or false when the JSON cannot be
 * parsed. Static helpers build web URLs and the language code for the JSC host.
 */
package com.elvefen.faces.android.manager;

import android.text.TextUtils;

import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.db.nimdao.RuleDao;
import com.elvefen.faces.android.entity.nim.GroupRule;
import com.elvefen.faces.android.entity.nim.Rule;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.http.NIMHttpCallbackListener;
import com.elvefen.faces.android.http.NIMReqResponse;
import com.elvefen.faces.android.http.command.Command;
import com.elvefen.faces.android.http.command.Commands;
import com.elvefen.faces.android.http.command.GetServicesData;
import com.elvefen.faces.android.http.command.jsc.Applet;
import com.elvefen.faces.android.http.command.jsc.DeleteRule;
import com.elvefen.faces.android.http.command.jsc.GetUrl;
import com.elvefen.faces.android.http.command.jsc.JscToken;
import com.elvefen.faces.android.http.command.jsc.NewRule;
import com.elvefen.faces.android.http.command.jsc.RecommendService;
import com.elvefen.faces.android.http.command.jsc.RuleAction;
import com.elvefen.faces.android.http.command.jsc.Rules;
import com.elvefen.faces.android.http.command.jsc.Share;
import com.elvefen.faces.android.http.command.jsc.ShareV11;
import com.elvefen.faces.android.manager.message.nim.JscPushMessage;
import com.elvefen.faces.android.manager.nim.CommandManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSC management
 * 
 */
public class JscManager implements NIMHttpCallbackListener {
	
	private static final String TAG = JscManager.class.getSimpleName();
	
	public static final String RULER_AGID = "1f7b1ad7-4af4-4ac6-975e-56f06ac1bdca";
	
	/**
	 * Eagerly created single instance; the constructor is private, so getInstance is the only way
	 * to reach it.
	 */
	private static final JscManager mInstance = new JscManager();

	public static JscManager getInstance() {
		return mInstance;
	}

	/**
	 * Pending requests keyed by command tag. An entry lives from the request call until its
	 * response arrives; callBackListener ignores responses whose tag is absent, and it removes a
	 * tag before dispatch, so each tag is handled at most once.
	 */
	private Map<Integer, Command> mRequestCommandMap = new HashMap<Integer, Command>();
	
	/**
	 * Rule storage object created with the manager and handed out through getRuleDao.
	 */
	private RuleDao mRuleDao = new RuleDao();
	
	public RuleDao getRuleDao() {
		return mRuleDao;
	}

	private JscManager() {
	}

	public void requestAccessToken() {
		Command command = new JscToken();
		// The tag is registered before the command is pushed, so it is already pending when any
		// reply is matched; the other request methods keep this order, except requestGetUrl, which
		// does not register at all.
		mRequestCommandMap.put(command.getTag(), command);
		CommandManager.getInstance().pushCommand(command);
	}
	
	public void requestServiceList(String lang, String size) {
		Command command = new RecommendService(lang, size);
		mRequestCommandMap.put(command.getTag(), command);
		CommandManager.getInstance().pushCommand(command);
	}

	public void requestRuleList(String serviceId) {
		Command command = new Rules(serviceId);
		mRequestCommandMap.put(command.getTag(), command);
		CommandManager.getInstance().pushCommand(command);
	}

	/**
	 * Shared path of the four public overloads, which differ only in the Applet constructor they
	 * call.
	 */
	private void requestAppletList(Applet command) {
		mRequestCommandMap.put(command.getTag(), command);
		CommandManager.getInstance().pushCommand(command);
	}

	public void requestAppletList(String serviceId, String lng) {
		requestAppletList(new Applet(serviceId, lng));
	}

	public void requestAppletList(String serviceId, String lng, String size) {
		requestAppletList(new Applet(serviceId, lng, size));
	}

	public void requestAppletList(String serviceId, String lng, String size, String containsContent) {
		requestAppletList(new Applet(serviceId, lng, size, containsContent));
	}

	public void requestAppletList(String serviceId, String lng, String size, String containsContent, String order) {
		requestAppletList(new Applet(serviceId, lng, size, containsContent, order));
	}

	/**
	 * request to share to bigpipe 
	 */
	@Deprecated
	public void requestShared(String serviceId, String userId, String gid, String token) {
		Command command = new Share(serviceId, userId, gid, token);
		mRequestCommandMap.put(command.getTag(), command);
		CommandManager.getInstance().pushCommand(command);
	}

	/**
	 * request to share to bigpipe
	 * 
	 * @param rlueId
	 *            self building rule which you want to share
	 * @param taredGidList
	 *            target gid group which you want to share to
	 * @param duration
	 *            the first rule duration
	 * @param bpId
	 *            bigpipe id which you want to share to
	 */
	public void requestShared(String rlueId, List<String> taredGidList, int duration, List<String> bpId) {
		Command command = new ShareV11(rlueId, taredGidList, duration, bpId);
		mRequestCommandMap.put(command.getTag(), command);
		CommandManager.getInstance().pushCommand(command);
	}

	/**
	 * request to update service data
	 * @param serviceId service id
	 * @param serviceKey service key
	 */
	public void requestGetServicesData(String serviceId, String serviceKey) {
		Command command = new GetServicesData(serviceId, serviceKey);
		mRequestCommandMap.put(command.getTag(), command);
		CommandManager.getInstance().pushCommand(command);
	}
	
	public void requestNewRule(String serviceId, String ruleInfo) {
		Command command = new NewRule(serviceId, ruleInfo);
		mRequestCommandMap.put(command.getTag(), command);
		CommandManager.getInstance().pushCommand(command);
	}

	public void requestRuleAction(String ruleId, String action) {
		Command command = new RuleAction(ruleId, action);
		mRequestCommandMap.put(command.getTag(), command);
		CommandManager.getInstance().pushCommand(command);
	}

	public void requestDeleteRules(List<String> deleteList) {
		Command command = new DeleteRule(deleteList);
		mRequestCommandMap.put(command.getTag(), command);
		CommandManager.getInstance().pushCommand(command);
	}

	public void requestGetUrl(String url, String way) {
		// The command is not stored in mRequestCommandMap, so callBackListener ignores its reply.
		Command command = new GetUrl(url, way);
		CommandManager.getInstance().pushCommand(command);
	}
	
	public void requestGetUrl(String url, String way, HashMap<String, String> args) {
		Command command = new GetUrl(url, way,args);
		CommandManager.getInstance().pushCommand(command);
	}

	/**
	 * 监听JSC消息回复
	 */
	@Override
	public void callBackListener(NIMReqResponse response) {
		// A null response or an unknown tag, including one already handled, returns without doing
		// anything.
		if (response != null && mRequestCommandMap.containsKey(response.getTag())) {
			Print.d(TAG, "tag : " + response.getTag());
			// Because removal comes before the switch, a request id with no case still consumes
			// the pending entry.
			mRequestCommandMap.remove(response.getTag());

			// Each request id selects one handler; an unlisted id is dropped silently.
			switch (response.getRequestId()) {
			case 20001:
				handleGetAccessTokenResponse(response);
				break;
			case 20002:
				handleGetServiceListResponse(response);
				break;
			case 20003:
				handleGetAppletListResponse(response);
				break;
			case 20004:
				handleGetRuleListResponse(response);
				break;
			case 20005:
				handleSharedResponse(response);
				break;
			case Commands.API_TYPE_GET_SERVICES_DATA:
				handleGetServicesDataResponse(response);
				break;
			case 20006:
				handleNewRuleResponse(response);
				break;
			case 20007:
				handleRuleActionResponse(response);
				break;
			case 20009:
				handleDeleteRuleResponse(response);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 处理获取JSC Token的回复
	 * 
	 * @param response
	 */
	private void handleGetAccessTokenResponse(NIMReqResponse response) {
		// The lock is released before parsing, so it is cleared even when the JSON is malformed.
		CommandManager.getInstance().setLock(false);
		try {
			JSONObject json = new JSONObject(response.getResult().getValue());
			String token = json.optString("token");
			// A missing validBefore is stored as 0, and a missing token as an empty string.
			long ttl = json.optLong("validBefore", 0);
			Freepp.getConfig().put("jsc.token", token);
			Freepp.getConfig().put("jsc.token.ttl", ttl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 处理获取JSC Services List的回复
	 * 
	 * @param response
	 */
	private void handleGetServiceListResponse(NIMReqResponse response) {
		// A JSON error sends a null list to the UI; a missing "services" array sends an empty list.
		try {
			JSONObject json = new JSONObject(response.getResult().getValue());
			JSONArray serviceArray = json.optJSONArray("services");
			if (serviceArray == null) {
				serviceArray = new JSONArray();
			}
			ArrayList<String> serviceIdList = new ArrayList<String>();
			for (int i = 0; i < serviceArray.length(); i++) {
				JSONObject serviceJson = serviceArray.optJSONObject(i);
				// optString gives an empty id for a service without one, and that empty id is
				// still added to the list.
				String serviceId = serviceJson.optString("id");
				Print.d(TAG, "serviceId : " + serviceId);
				serviceIdList.add(serviceId);
			}

			JscPushMessage.sendGetServiceListUiMessage(serviceIdList);
		} catch (JSONException e) {
			e.printStackTrace();
			JscPushMessage.sendGetServiceListUiMessage(null);
		}
	}

	/**
	 * 处理JSC获取Rule List的回复
	 * 
	 * @param response
	 */
	private void handleGetRuleListResponse(NIMReqResponse response) {
		try {
			// The body is a top-level array of groups, each with a gid and a rules array; a group
			// without rules becomes an empty GroupRule that is still listed.
			JSONArray array = new JSONArray(response.getResult().getValue());
			ArrayList<GroupRule> ruleList = new ArrayList<GroupRule>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.optJSONObject(i);
				String groupId = json.optString("gid");
				GroupRule groupRule = new GroupRule(groupId);
				JSONArray ruleArray = json.optJSONArray("rules");
				if (ruleArray == null) {
					ruleArray = new JSONArray();
				}
				// The set is rebuilt for each group, so an actionId is looked up at most once per
				// group but may be looked up again for another group.
				Set<String> agentIdSet = new HashSet<String>();
				for (int j = 0; j < ruleArray.length(); j++) {
					JSONObject rule = ruleArray.optJSONObject(j);
					// Rules get an empty group id here; the group id is held by the enclosing
					// GroupRule.
					groupRule.addRule(Rule.build("", rule));
					agentIdSet.add(rule.optString("actionId"));
				}
				ruleList.add(groupRule);
				
				/* 将有的agentId挂的rule获取到agentInfo添加 */
				Iterator<String> iterator = agentIdSet.iterator();
				while (iterator.hasNext()) {
					String agentId = iterator.next();
					// Agent info is fetched only for ids that are non-empty, not the literal text
					// null, and not already stored as a profile; for example, ids "", a1 and null,
					// with a1 unknown, request only a1.
					if (!TextUtils.isEmpty(agentId)
							&& !TextUtils.equals(agentId, "null")
							&& !NIMProfileManager.getInstance().getProfileDao().isProfileExist(agentId)) {
						DeviceManager.getInstance().requestGetAgentInfo(agentId);
					}
				}
			}
			// Sent after every group is processed, so agent-info requests are already pushed when
			// the UI gets the list; a parse error sends null instead.
			JscPushMessage.sendGetRuleListUiMessage(ruleList);
		} catch (JSONException e) {
			e.printStackTrace();
			JscPushMessage.sendGetRuleListUiMessage(null);
		}
	}

	/**
	 * 处理JSC获取applet list的回复
	 * 
	 * @param response
	 */
	private void handleGetAppletListResponse(NIMReqResponse response) {
		try {
			// The body is an object holding an applets array; a missing array gives an empty list
			// for the UI.
			JSONObject json = new JSONObject(response.getResult().getValue());
			/* get the applet */
			JSONArray applets = json.optJSONArray("applets");
			if (applets == null) {
				applets = new JSONArray();
			}

			ArrayList<Rule> appletList = new ArrayList<Rule>();

			Set<String> agentIdSet = new HashSet<String>();
			for (int index = 0; index < applets.length(); index++) {
				
				JSONObject appletJson = applets.optJSONObject(index);
				Rule rule = Rule.build("", appletJson);
				appletList.add(rule);
				agentIdSet.add(appletJson.optString("actionId"));
			}
			
			/* 将有的agentId挂的rule获取到agentInfo添加 */
			Iterator<String> iterator = agentIdSet.iterator();
			while (iterator.hasNext()) {
				String agentId = iterator.next();
				// Skips empty ids and ids whose profile already exists.
				if (!TextUtils.isEmpty(agentId)
						&& !NIMProfileManager.getInstance()
						.getProfileDao().isProfileExist(agentId)) {
					DeviceManager.getInstance().requestGetAgentInfo(agentId);
				}
			}

			// A parse error sends null instead of an empty list.
			JscPushMessage.sendGetAppletListUiMessage(appletList);
		} catch (JSONException e) {
			e.printStackTrace();
			JscPushMessage.sendGetAppletListUiMessage(null);
		}
	}

	/**
	 * 处理Public Share的回复
	 * 
	 * @param response
	 */
	private void handleSharedResponse(NIMReqResponse response) {
		try {
			JSONObject json = new JSONObject(response.getResult().getValue());
			// Each entry pairs a gid with the rule shared into it.
			JSONArray array = json.optJSONArray("rules");
			if (array == null) {
				array = new JSONArray();
			}
			ArrayList<Rule> sendSuccessRuleList = new ArrayList<Rule>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject groupJson = array.optJSONObject(i);
				String groupId = groupJson.optString("gid");
				// Each rule is built with its gid and sent at once as a rule message to that
				// group, so two entries send two messages before the UI hears of success.
				Rule rule = Rule.build(groupId, groupJson.optJSONObject("rule"));
				sendSuccessRuleList.add(rule);
				/* Send rule message */
				MessageManager.getInstance().sendRuleMessage(groupId, rule);
			}
			// Success is reported even when the rules array is empty or missing; false is sent
			// only on a JSON error, and messages sent before that error are not withdrawn.
			JscPushMessage.sendSharedUiMessage(true);
		} catch (JSONException e) {
			e.printStackTrace();
			JscPushMessage.sendSharedUiMessage(false);
		}
	}

	/**
	 * 处理JSC获取Services Data的回复
	 * 
	 * @param response
	 */
	private void handleGetServicesDataResponse(NIMReqResponse response) {
		Print.d(TAG, "handleGetServicesDataResponse");
		// The device map comes from the request's transmission value, not the response body; null
		// or empty gives an empty list.
		// GetServicesData keeps the found service profiles there, keyed by pid.
		Map<String, Object> deviceInfoMap = response.getTransmissionValue();
		ArrayList<BaseProfile> deviceInfoList = new ArrayList<BaseProfile>(); 
		if (deviceInfoMap != null && deviceInfoMap.size() != 0) {
			for (Object profile : deviceInfoMap.values()) {
				deviceInfoList.add((BaseProfile) profile);
			}
		}
		
		if (response.getResult() != null
				&& TextUtils.equals(response.getResult().getType(), "PollingDevices.Fail")) {
			JscPushMessage.sendGetServicesDataUiMessage(deviceInfoList);
		} else {
			JscPushMessage.sendGetServicesDataUiMessage(deviceInfoList);
		}
		
	}

	/**
	 * 处理新建Rule的回复
	 * @param response
	 */
	public void handleNewRuleResponse(NIMReqResponse response) {
		Print.d(TAG, "handleNewRuleResponse");
		try {
			// Sends the new ruleId, or an empty string if the reply lacks one; a parse error sends
			// null.
			JSONObject json = new JSONObject(response.getResult().getValue());
			JscPushMessage.sendNewRuleUiMessage(json.optString("ruleId"));
		} catch (JSONException e) {
			e.printStackTrace();
			JscPushMessage.sendNewRuleUiMessage(null);
		}
	}

	/**
	 * 处理设置Rule Action 的回复
	 * @param response
	 */
	public void handleRuleActionResponse(NIMReqResponse response) {
		Print.d(TAG, "handleRuleActionResponse");
		// Only logs; no UI message follows a rule action reply.
		Print.d(TAG, "[handleRuleActionResponse]" + response.getResult());
	}
	
	/**
	 * 处理删除Rule的回复
	 * @param response
	 */
	public void handleDeleteRuleResponse(NIMReqResponse response) {
		// The reply body is not read; the UI is told the delete finished whatever the result.
		JscPushMessage.sendDeleteRuleUiMessage();
	}
	
	/**
	 * handle JSC get rule info response
	 * @param response
	 */
	private void handleRuleInfoResponse(NIMReqResponse response) {
		try {
			JSONObject json = new JSONObject(response.getResult().getValue());
			String groupId = json.optString("gid");
			Rule rule = Rule.build(groupId, json.optJSONObject("rule"));
		} catch (JSONException e) {
			e.printStackTrace();
			JscPushMessage.sendSharedUiMessage(false);
		}
	}
	
	/**
	 * get specific rule's action
	 * @param ruleId
	 * @param action
	 * @return
	 */
	public static String getRuleActionUrl(String ruleId, String action) {
		StringBuilder builder = new StringBuilder();
		builder.append("http://").append(HttpUtil.getJSCHttpHost());
		builder.append("/jsc/v1/rules/");
		builder.append(ruleId);
		builder.append("?action=");
		builder.append(action);
		builder.append("&lng=");
		builder.append(getJscLang());
		builder.append("&colorId=");
		/* colorId is the current theme index, starting from 1 */
		builder.append(ThemeUtils.getCurrentIndex() + 1);
		return builder.toString();
	}
	
	/**
	 * get defined rule's url
	 * @param serviceId
	 * @return
	 */
	public static String getRulerUrl(String serviceId) {
		StringBuilder builder = new StringBuilder();
		builder.append("http://").append(HttpUtil.getJSCHttpHost())
				.append("/ruler?")
				.append("flowId=listApplet")
				.append("&serviceId=")
				.append(serviceId)
				.append("&toTab=applets")
				.append("#ServiceAppletPage");
		return builder.toString();
	}
	
	/**
	 * Builds the language tag from the default locale. English gives just en, and any other
	 * language gives language-country, for example zh_TW gives zh-TW and fr_FR gives fr-FR. A
	 * locale with no country keeps a trailing hyphen, as in de-.
	 */
	public static String getJscLang() {
		String lang = "";
		Locale locale = Locale.getDefault();
		// Locale.CHINESE.toString() is zh, so this branch matches every Chinese country variant,
		// and it builds the same string as the final else.
		if (locale.getLanguage().equals(Locale.CHINESE.toString())) {
			lang = locale.getLanguage() + "-" + locale.getCountry();
		} else if (locale.getLanguage().equals(Locale.ENGLISH.toString())) {
			lang = Locale.ENGLISH.toString();
		} else {
			lang = locale.getLanguage() + "-" + locale.getCountry();
		}
		return lang;
	}
}

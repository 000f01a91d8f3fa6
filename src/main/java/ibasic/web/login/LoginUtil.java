/*
 * Helpers for a login flow: constants for result codes, session attribute names and keys into JSON
 * permission data, plus static functions that reverse and Base64 strings, POST form data to a
 * remote checker, pick a client IP from proxy headers, match a key ID against an allowed list, and
 * walk a JSON permission tree. The permission lookups share one shape: an array of objects with an
 * id under "id", a name under "n", a code under "s" and children under "m". checkPerm runs
 * findSubPerm twice to descend two levels. No state is held, and every method is static.
 */
package ibasic.web.login;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * @ClassName: LoginUtil
 * @Description:TODO(登录Util)
 */
public class LoginUtil {

    /** 用户认证结果类型 **/
	public static enum LOGIN_RET {
		// 成功
		ok,
		// 失败
		error,	
		// 权限认证失败
		operm, 
		// 账号过期
		overdue,
		// 异常
		exception;
		
		/**
		 * The match is exact and case-sensitive. So "OK", null, or "ukey_error" (LOGIN_UKEY, which
		 * has no constant here) all map to exception, because valueOf throws.
		 */
		public static LOGIN_RET toEnum(String result) {
			try {
				return valueOf(result);			
			} catch (Exception ex) {
				return exception;
			}
		}
	};
	
	/** 默认无密钥标记 **/
	public static final String DEFAULT_UKEY_ID = "00000000";
	/** 权限代码默认键 **/
	public static final String PER_CODE = "s";
	/** 权限名称默认键 **/
	public static final String PER_NAME = "n";
	/** 权限子集默认键 **/
	public static final String PER_CHILD = "m";
	/** 权限唯一ID键 **/
	public static final String PER_ID = "id";

	/** 登录提示分隔符 **/
	public static final String TIP_SPLIT = "#";
	/** 登录失败 **/
	public static final Integer TIP_ERROR = 1;
	/** 密钥认证失败 **/
	public static final Integer TIP_UKEY = 2;
	/** 权限认证失败 **/
	public static final Integer TIP_OVERPERM = 3;
	/** 账户过期 **/
	public static final Integer TIP_OVERDUE = 4;
	/** IP验证失败 **/
	public static final Integer TIP_IP = 5;	
	/** 登录异常 **/
	public static final Integer TIP_EXCEPTION = 6;
	/** 访问超时 **/
	public static final String TIP_OVERTIME = "OVERTIME";
	
	/** 登录成功提示字符串 **/
	public static final String LOGIN_OK = "ok";
	/** 登录失败提示字符串 **/
	public static final String LOGIN_ERROR = "error";
	/** 密钥错误提示字符串 **/
	public static final String LOGIN_UKEY = "ukey_error";
	/** 权限错误提示字符串 **/
	public static final String LOGIN_OVERPERM = "operm";
	/** 账号过期 **/
	public static final String LOGIN_OVERDUE = "overdue";
	/** 系统异常 **/
	public static final String LOGIN_EXCEPTION = "exception";
	

	/** 登录用户SESSION TAG **/
	public static final String SESSION_USER_TAG = "login_user";
	/** 登录用户权限SESSION TAG **/
	public static final String SESSION_PERM_TAG = "login_user_permission";
	/** 登录用户密钥SESSION TAG **/
	public static final String SESSION_UKEY_TAG = "login_user_ukey";
	/** 系统名称列表SESSION TAG **/
	public static final String SESSION_SYS_CODE_LIST_TAG = "login_sys_code_list";	
	/** CAS可单点注销地址和ID列表SESSION TAG **/
	public static final String SESSION_LOGOUT_URL_TAG = "sys_logout_url";
	
	/** CAS返回权限对象TAG **/
	public static final String CAS_PERM_TAG = "permission";
	/** CAS返回系统名称列表TAG **/
	public static final String CAS_SYS_CODE_LIST_TAG = "sysCodeList";
	/** CAS返回登出请求地址TAG **/
	public static final String CAS_LOGOUT_URL_TAG = "casLogoutUrl";
	
	
	/**
	 * 
	 * @Title: encode 
	 * @Description: BASE64 + 字符倒序编码
	 * @param src
	 * @return String
	 */
	public static String encode(String src) {
		try {
			// Bytes are reversed before Base64. For example, "ab" (61 62) becomes 62 61 and then
			// "YmE=". The MIME encoder inserts CRLF after every 76 output characters.
			byte[] b = src.getBytes("UTF-8");
			byte[] temp = new byte[b.length];
			int j = 0;
			for(int i=b.length-1; i>=0; i--) {
				temp[j++] = b[i];
			}
			return Base64.getMimeEncoder().encodeToString(temp);
		} catch (Exception e) {
			// Any failure, including a null src, is printed and ends in a null return.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 
	 * @Title: decode 
	 * @Description: BASE64 + 字符倒序解码
	 * @param src
	 * @return String
	 */
	public static String decode(String src) {
		try {
			// The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
			// Reversing afterwards undoes encode, so decode(encode(s)) gives back s.
			byte[] b = Base64.getMimeDecoder().decode(src);
			byte[] temp = new byte[b.length];
			int j = 0;
			for(int i=b.length-1; i>=0; i--) {
				temp[j++] = b[i];
			}
			return new String(temp, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * 
	 * @title: remote_check
	 * @Description: TODO(远程登录验证)
	 * @param urlAddr
	 * @param data
	 * @return String   
	 */
	public static String remote_check(String urlAddr, String data) {

		String result = null;
		try {
			URL url = new URL(urlAddr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setRequestMethod("POST");
			// A zero connect timeout means the connection attempt waits with no limit.
			urlConn.setConnectTimeout(0);
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			urlConn.setDefaultUseCaches(false);
			urlConn.setDoOutput(true);
			// getOutputStream already opens the connection, so the connect() call below has no
			// further effect.
			PrintWriter pw = new PrintWriter(urlConn.getOutputStream());

			pw.print(data);

			pw.close();

			urlConn.connect();

			InputStreamReader reader = new InputStreamReader(urlConn.getInputStream(), "utf-8");

			BufferedReader breader = new BufferedReader(reader);

			String s = "";
			StringBuffer sb = new StringBuffer();

			// Lines are joined without separators, so a multi-line reply arrives as a single line.
			while ((s = breader.readLine()) != null) {
				sb.append(s);
			}

			result = sb.toString();
		} catch (Exception e) {
			// Failures, including an HTTP error status that makes getInputStream throw, leave
			// result null.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 
	 * @title: getIpAddr
	 * @Description: TODO(获取IP)
	 * @param request
	 * @return String   
	 */
	public static String getIpAddr(HttpServletRequest request) {
		// Headers are tried in order, and the first value that is non-empty and not "unknown"
		// wins. A comma-separated forwarding chain is returned whole, and getRemoteAddr is the
		// final fallback.
		String ip = request.getHeader("x-forwarded-for");

		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("Proxy-Client-IP");
		}

		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getHeader("WL-Proxy-Client-IP");
		}

		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = request.getRemoteAddr();
		}

		return ip;
	}

	/**
	 * 
	 * @title: validate
	 * @Description: TODO(密钥验证)
	 * @param ukeyId
	 * @param ukeyIds
	 * @return boolean
	 */
	public static boolean validate(String ukeyId, List<String> ukeyIds) {
		boolean flag = false;
		// The default marker always passes. A null or empty allowed list also passes any ID, and
		// otherwise the ID must be in the list.
		if (DEFAULT_UKEY_ID.equals(ukeyId)) {
			flag = true;
		} else if(ukeyIds == null || ukeyIds.isEmpty()) {
			flag = true;
		} else {
			if (ukeyIds.contains(ukeyId))
				flag = true;
		}
		return flag;
	}

	/**
	 * 
	 * @title: findSysFrame
	 * @Description: TODO(返回用户权限列表中对应系统权限菜单树)
	 * @param frames
	 * @param sysCode
	 * @return String
	 */
	public static String findSysFrame(String frames, String sysCode) {
		if (frames == null || frames.isEmpty()) {
			return null;
		}
		// sysCode must not be null. The child array "m" of the first entry whose "s" equals
		// sysCode is returned as JSON text.
		JSONArray ja = JSON.parseArray(frames);
		for (int i = 0; i < ja.size(); i++) {
			JSONObject jo = ja.getJSONObject(i);
			if (sysCode.equals(jo.get(PER_CODE))) {
				return jo.getJSONArray(PER_CHILD).toJSONString();
			}
		}
		return null;
	}

	/**
	 * 返回 {id, 子权限JSON, 名称}；id为空时取第一个权限，权限列表为空时只带回id
	 */
	public static String[] findSubPerm(String perms, String first) {
		// With no usable permissions, the result is {first, null, null}. checkPerm relies on this
		// so that a first-level entry with an empty "m" still yields its id and name.
		if (perms == null || perms.trim().isEmpty() || perms.trim().equals("[]")) {
			String[] empty = new String[3];
			empty[0] = first;
			return empty;
		}
		JSONArray ms = JSON.parseArray(perms);
		if (ms == null || ms.size() <= 0){
			return null;
		}
		// A blank id selects the first entry.
		if (first == null || first.trim().isEmpty()){
			return new String[] { ms.getJSONObject(0).getString(PER_ID),
					ms.getJSONObject(0).getJSONArray(PER_CHILD).toJSONString(),
					ms.getJSONObject(0).getString(PER_NAME) };
		}
		for (int i = 0; i < ms.size(); i++) {
			if (first.equals(ms.getJSONObject(i).getString(PER_ID)))
				return new String[] { first,
						ms.getJSONObject(i).getJSONArray(PER_CHILD).toJSONString(),
						ms.getJSONObject(i).getString(PER_NAME) };
		}
		// A non-blank id that matches no entry gives null, which checkPerm passes on.
		return null;
	}
	
	/**
	 * 返回 {一级权限id, 二级权限id, "一级名称-二级名称"}
	 */
	public static String[] checkPerm(String perms, String firstId, String secondId) {
		if (perms == null || perms.trim().isEmpty() || perms.trim().equals("[]"))
			return null;
		
		String firstSubId = null;
		String secondSubId = null;
		String[] rets = null;
		String menu = null;
		String firstName = null;
		// The first lookup returns the top-level entry, and its children JSON becomes the input of
		// the second lookup.
		rets = findSubPerm(perms, firstId);
		if (rets == null)
			return null;
		firstSubId = rets[0];
		menu = rets[1];
		firstName = rets[2];
		rets = findSubPerm(menu, secondId);
		if (rets == null)
			return null;
		secondSubId = rets[0];
		// Example: perms [{"id":"a","n":"Sys","m":[{"id":"b","n":"Users","m":[]}]}] with ids "a"
		// and "b" gives {"a","b","Sys-Users"}. With secondId null, the first child is chosen. If
		// "a" has empty children, the result is {"a", secondId, "Sys"}.
		return new String[] { firstSubId, secondSubId, rets[2] != null ? firstName + "-" + rets[2] : firstName };
	}
	
	
	/**
	 * 
	 * @title: findSysUrl
	 * @Description: TODO(查寻系统模块地址)
	 * @param urls
	 * @param code
	 * @return String
	 */
	public static String findSysUrl(String urls, String code) {
		if (urls == null || urls.isEmpty())
			return null;
		// The input is expected to be a JSON object keyed by code, where each value is an object
		// holding "url". A missing level returns null.
		JSONObject urlMap = JSON.parseObject(urls);
		if (urlMap == null)
			return null;
		JSONObject o = urlMap.getJSONObject(code);
		if (o == null)
			return null;
		return o.getString("url");
	}

}

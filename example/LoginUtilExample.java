// How a web app's login controller uses LoginUtil: send the encoded user name and password to the
// login server, then check a menu permission. Run: java -cp "target/classes:target/dependency/*" example/LoginUtilExample.java URL

import ibasic.web.login.LoginUtil;
import java.net.URLEncoder;
import java.util.Arrays;

public class LoginUtilExample {

	public static void main(String[] args) throws Exception {
		// encode output can hold '=' and CRLF line breaks, so it is percent-encoded to survive as
		// a form value.
		String data = "username=" + URLEncoder.encode(LoginUtil.encode("admin"), "UTF-8")
				+ "&password=" + URLEncoder.encode(LoginUtil.encode("secret"), "UTF-8");
		// The login server URL is required as args[0].
		System.out.println("reply: " + LoginUtil.remote_check(args[0], data));
		String perms = "[{\"id\":\"10\",\"n\":\"System\",\"m\":[{\"id\":\"11\",\"n\":\"Users\",\"m\":[]}]}]";
		// Prints [10, 11, System-Users], or null when either id is missing.
		System.out.println("checkPerm: " + Arrays.toString(LoginUtil.checkPerm(perms, "10", "11")));
	}
}

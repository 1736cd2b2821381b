/*
 * Asks the server for the state of the user with a given email for a product, using the
 * unauthenticated session's token, and returns it as a UserState. The same response is also parsed
 * into an AuthService that is kept for getAuthService.
 */
package com.oe.common.tasks;

import com.oe.common.bundles.Res;
import com.oe.common.model.AuthService;
import com.oe.common.model.LoginContext;
import com.oe.common.model.UserState;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import java.net.URLEncoder;
import java.util.HashMap;

import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetUserStateTask extends CommonTask<UserState> {
    private static final Logger log = LoggerFactory.getLogger(GetUserStateTask.class);
    private String email;
    private String product;
    private AuthService authService;
    public GetUserStateTask(String email, String product) {
        super("GetUserStateTask", "user_state", email);
        this.email=email;
        this.product=product;
    }

    @Override
    public UserState call() throws Exception {
        String URL = api_url + "users/user_state";
        HashMap<String,String> map = new HashMap<>();
        // Values are URL-encoded before being placed in the map passed to HttpUtil.buildRequest.
        map.put("email", URLEncoder.encode(email, "UTF-8"));
        map.put("product", URLEncoder.encode(product, "UTF-8"));

        LoginTaskUtil.freshenUnauthenticated();
        String authToken=LoginContext.inst().getUnAuthUser().getAuthToken();
        Response response = HttpUtil.buildRequest(URL,  map,authToken).get();
        JSONObject json=new JSONObject(HttpUtil.getResult(response));
        authService=AuthService.fromJson(json);
        UserState userState= UserState.fromJson(json);
        // getString throws if user_state is absent. A present but unrecognised value makes
        // fromJson return null, which is logged and turned into an exception with a localized
        // message.
        String userStateStr=json.getString("user_state");
        if (userState==null){
            log.error("Unknown user_state received from server: "+userStateStr);
            throw new Exception(Res.get("tasks.userstate.bad.value"));
        }

        return userState;
    }

    /**
     * Null until call has run.
     */
    public AuthService getAuthService() {
        return authService;
    }
}

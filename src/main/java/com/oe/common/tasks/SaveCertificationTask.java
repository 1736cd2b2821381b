/*
 * Sends the logged-in user's certification to the server in two steps: a training-results record,
 * then a per-user property. call() refreshes authentication first, then runs both saves in order;
 * each save reads the auth token from LoginContext and builds its own form-encoded POST. A
 * non-success response is logged and not thrown, so a failed training-results save still lets the
 * properties save run. The properties save tries to create the property first and falls back to
 * updating it by key.
 */
package com.oe.common.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.model.TrainingResults;
import com.oe.common.services.NotLoggedInException;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.internal.util.collection.MultivaluedStringMap;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves user certification records to the training results on the server
 * and to the user properties. An existing properties record is updated.
 */
public class SaveCertificationTask extends CommonTask<Void> {
    private static final Logger log = LoggerFactory.getLogger(SaveCertificationTask.class);

    private final LoginData loginData;

    public SaveCertificationTask(LoginData loginData) {
        super("Certification", "save");
        this.loginData = loginData;
    }


    @Override
    protected Void call() throws Exception {
        // Runs before both saves, which read the auth token from LoginContext.
        LoginTaskUtil.freshenAuthenticated();
        saveToTrainingResults();
        saveToProperties();
        return null;
    }

    private void saveToTrainingResults() throws NotLoggedInException {
        // The whole result object is sent as one JSON string in the "results" form field, next to
        // three fixed descriptor fields.
        JSONObject request = TrainingResults.toJSONObject(loginData);

        String URL = "/v1/training_results";
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();

        MultivaluedStringMap map = new MultivaluedStringMap();
        map.putSingle("name", "ispring");
        map.putSingle("version", "1");
        map.putSingle("product", "jcat-desktop");
        map.putSingle("results", request.toString());
        Invocation.Builder builder = HttpUtil.buildRequest(URL, authToken);
        Response post = builder.post(Entity.form(new Form(map)));
        // Only logs the failure; call() goes on to saveToProperties regardless.
        if (!post.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            log.error("Couldn't save certification information to " + URL + ": " + post.readEntity(String.class));
        }
    }

    private void saveToProperties() throws NotLoggedInException {
        String URL = "/v1/properties";
        String authToken = LoginContext.inst().getAuthUser().getAuthToken();
        String userID = String.valueOf(loginData.getUser().getId());
        JSONObject certification = loginData.getCertification();

        MultivaluedStringMap map = new MultivaluedStringMap();
        // The key is unique per user, for example user id 42 gives "user_certification_42"; the
        // same key forms the path of the update request below.
        String key = "user_certification_" + userID;
        map.putSingle("key", key);
        map.putSingle("property_type", "string");
        map.putSingle("string_value", certification.toString());

        Invocation.Builder builder = HttpUtil.buildRequest(URL, authToken);
        Response post = builder.post(Entity.form(new Form(map)));

        // creation failed, so try to update the existing property
        if (!post.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            // The update targets the property by key, for example
            // "/v1/properties/user_certification_42", and sends the same form fields as the create
            // request.
            builder = HttpUtil.buildRequest(URL + "/" + key, authToken);
            Response put = builder.put(Entity.form(new Form(map)));
            if (!put.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                log.error("Couldn't save certification information: " + put.readEntity(String.class));
            }
        }
    }


}

/*
 * Reads certification data as JSON: one method returns what LoginData holds, and the other picks
 * the training result with the highest id out of a user JSON object.
 */
package com.oe.common.model;

import java.util.Comparator;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainingResults {

    public static JSONObject toJSONObject(LoginData loginData) {
        return loginData.getCertification();
    }

    public static JSONObject findCertificationInfo(JSONObject userJson) {
        final JSONObject res = new JSONObject();
        if (userJson.has("training_results")) {
            if (userJson.getJSONArray("training_results").length() == 0) {
                return res;
            } else {
                final JSONArray array = userJson.getJSONArray("training_results");

                // Compares entries by their id read as a BigInteger, so ids 3 and 10 pick the
                // entry with id 10; every element must be an object with an id.
                Comparator<Object> comparator = Comparator.comparing(o -> ((JSONObject)o).getBigInteger("id"));
                final Optional<Object> max = StreamSupport.stream(array.spliterator(), false).max(comparator);

                if (max.isPresent()) {
                    final JSONObject json = (JSONObject) max.get();
                    // The chosen entry must have a results object. An absent training_results key
                    // or an empty array yields the fresh empty object instead.
                    return json.getJSONObject("results");
                } else {
                    return res;
                }
            }
        } else {
            return res;
        }
    }
}

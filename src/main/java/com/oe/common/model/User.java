/*
 * Models a login account as JavaFX properties and builds it from JSON, nesting a Person parsed
 * from the JSON's person object. The role id is copied up from that nested person, so the static
 * helpers can search a list of users by role, user id or email. toList turns a JSON array into
 * users one element at a time.
 */
package com.oe.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {

    private LongProperty id = new SimpleLongProperty(0);
    private StringProperty email = new SimpleStringProperty("");
    private ObjectProperty<AuthService> provider = new SimpleObjectProperty<>(AuthService.OE);

    private LongProperty roleId = new SimpleLongProperty(0);

    private ObjectProperty<Person> person = new SimpleObjectProperty<>();

    public User() {
    }

    public User(JSONObject json) {

        if (!json.has("id") || json.isNull("id")) {
            this.id.set(0);
        } else if (json.get("id") instanceof Long || json.get("id") instanceof Integer) {
            this.id.set(json.getLong("id"));
        } else if (json.get("id") instanceof String) {
            final String idStr = json.getString("id");
            // Drops the first 11 characters and parses the remainder as base 16 into a long. As in
            // Person, a missing or null id, or one of another type, leaves 0.
            final long idLong = Long.parseLong(idStr.substring(11), 16);
            this.id.set(idLong);
        }

        this.email.set(json.isNull("email") ? "" : json.getString("email"));
        // The provider key is required here: org.json's getString throws JSONException when it is
        // missing, with no fallback to OE as in Person.
        this.provider.set(AuthService.getByStringValue(json.getString("provider")));

        final JSONObject personJson = json.isNull("person") ? null : json.getJSONObject("person");

        // 0 when there is no person object or it has no non-null role_id.
        this.roleId.set(personJson == null || personJson.isNull("role_id") ? 0 : personJson.getLong("role_id"));

        this.person.set(personJson != null ? new Person(personJson) : null);
    }

    /**
     * Every element must be a JSON object; the list keeps array order.
     */
    public static List<User> toList(JSONArray array) {
        final ArrayList<User> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject userJson = array.getJSONObject(i);
            User user = new User(userJson);
            list.add(user);
        }
        return list;
    }

    /**
     * Returns the first user whose role id matches, or null when none does, unlike the
     * Optional-returning finders.
     */
    public static User findUserByRoleId(List<User> users, long roleId) {
        for (User user : users) {
            if (roleId == user.getRoleId()) {
                return user;
            }
        }
        return null;
    }

    public static Optional<User> findUserByUserId(List<User> users, long userId) {
        for (User user : users) {
            if (userId == user.getId()) {
                return Optional.of(user);
            }
        }
        return Optional.empty();
    }

    /**
     * Matching is exact and case-sensitive, and email must be non-null because equals is called on
     * it.
     */
    public static Optional<User> findUserByEmail(Collection<User> users, String email) {
        for (User user : users) {
            if (email.equals(user.getEmail())) {
                return Optional.of(user);
            }
        }
        return Optional.empty();
    }

    /**
     * Shows the email, so controls that render users through toString list them by email.
     */
    @Override
    public String toString() {
        return email.get();
    }

    public long getId() {
        return id.get();
    }

    public LongProperty idProperty() {
        return id;
    }

    /**
     * Takes an int that is widened into the long id; setRoleId does the same.
     */
    public void setId(int id) {
        this.id.set(id);
    }

    public String getEmail() {
        return email.get();
    }

    public StringProperty emailProperty() {
        return email;
    }

    public void setEmail(String email) {
        this.email.set(email);
    }

    public AuthService getProvider() {
        return provider.get();
    }

    public ObjectProperty<AuthService> providerProperty() {
        return provider;
    }

    public void setProvider(AuthService provider) {
        this.provider.set(provider);
    }

    public long getRoleId() {
        return roleId.get();
    }

    public LongProperty roleIdProperty() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId.set(roleId);
    }

    public Person getPerson() {
        return person.get();
    }

    public ObjectProperty<Person> personProperty() {
        return person;
    }

    public void setPerson(Person person) {
        this.person.set(person);
    }

    /**
     * Returns an empty string when no person is set, rather than falling back to the email.
     */
    public String formatFullName() {
        if (person.get() == null) {
            return "";
        }
        return person.get().formatFullName();
    }
}

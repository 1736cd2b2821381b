/*
 * Holds a person's profile as JavaFX properties, so UI controls can bind to and observe each
 * field, and builds one from a JSON object. The JSON constructor fills every property. When a key
 * is missing or null, it keeps the field's initial empty string, zero or false. For locations and
 * organizations it collects only each entry's name. Each field has a getter, a property accessor
 * for binding and a setter. formatFullName picks a display name from the first name, last name and
 * email.
 */
package com.oe.common.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Person {

    private IntegerProperty id = new SimpleIntegerProperty(0);
    private StringProperty email = new SimpleStringProperty("");
    /**
     * Defaults to AuthService.OE, which the JSON constructor also uses when the provider key is
     * absent.
     */
    private ObjectProperty<AuthService> provider = new SimpleObjectProperty<AuthService>(AuthService.OE);

    private StringProperty firstName = new SimpleStringProperty("");
    private StringProperty lastName = new SimpleStringProperty("");

    private StringProperty employeeIdString = new SimpleStringProperty("");
    private StringProperty employeeStartDateIso8601 = new SimpleStringProperty("");
    private StringProperty title = new SimpleStringProperty("");
    private StringProperty photoBase64 = new SimpleStringProperty("");

    private IntegerProperty roleId = new SimpleIntegerProperty(0);

    private BooleanProperty manager = new SimpleBooleanProperty(false);

    /**
     * Wraps its own empty observable list so the JSON constructor can append names to it directly;
     * setLocations swaps in a different list.
     */
    private ListProperty<String> locations = new SimpleListProperty<>(FXCollections.observableArrayList());
    private ListProperty<String> organizations = new SimpleListProperty<>(FXCollections.observableArrayList());

    public Person() {
    }

    public Person(JSONObject json) {

        // A missing or null id, or one that is neither a number nor a string, leaves id at its
        // initial 0.
        if (!json.has("id") || json.isNull("id")) {
            this.id.set(0);
        } else if (json.get("id") instanceof Long || json.get("id") instanceof Integer) {
            this.id.set(json.getInt("id"));
        } else if (json.get("id") instanceof String) {
            final String idStr = json.getString("id");
            // Drops the first 17 characters and parses the rest as base 16, so a string whose
            // remainder is "ff" gives id 255. A string of 17 characters or fewer makes substring
            // or parseInt throw.
            final int idInt = Integer.parseInt(idStr.substring(17), 16);
            this.id.set(idInt);
        }

        // org.json's isNull is true both for an absent key and for JSON null, so this line and the
        // ones below map either case to an empty string, 0 or false.
        this.email.set(json.isNull("email") ? "" : json.getString("email"));
        // Only absence is checked here; a present provider string is looked up through
        // AuthService.getByStringValue.
        this.provider.set(!json.has("provider") ? AuthService.OE : AuthService.getByStringValue(json.getString("provider")));

        this.firstName.set(json.isNull("first_name") ? "" : json.getString("first_name"));
        this.lastName.set(json.isNull("last_name") ? "" : json.getString("last_name"));

        this.employeeIdString.set(json.isNull("employee_id_string") ? "" : json.getString("employee_id_string"));
        this.employeeStartDateIso8601.set(json.isNull("employee_start_date_iso8601") ? "" : json.getString("employee_start_date_iso8601"));
        this.title.set(json.isNull("title") ? "" : json.getString("title"));

        this.photoBase64.set(json.isNull("photo_base64") ? "" : json.getString("photo_base64"));

        this.roleId.set(json.isNull("role_id") ? 0 : json.getInt("role_id"));

        this.manager.set(json.isNull("manager") ? false : json.getBoolean("manager"));

        // Each array element must be an object with a name key; only that name is kept, appended
        // in array order.
        final JSONArray locationsJsonArray = json.isNull("locations") ? null : json.getJSONArray("locations");
        if (locationsJsonArray != null) {
            for (int i = 0; i < locationsJsonArray.length(); i++) {
                locations.add(locationsJsonArray.getJSONObject(i).getString("name"));
            }
        }

        final JSONArray organizationsJsonArray = json.isNull("organizations") ? null : json.getJSONArray("organizations");
        if (organizationsJsonArray != null) {
            for (int i = 0; i < organizationsJsonArray.length(); i++) {
                organizations.add(organizationsJsonArray.getJSONObject(i).getString("name"));
            }
        }
    }

    public int getId() {
        return id.get();
    }

    public IntegerProperty idProperty() {
        return id;
    }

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

    public String getFirstName() {
        return firstName.get();
    }

    public StringProperty firstNameProperty() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName.set(firstName);
    }

    public String getLastName() {
        return lastName.get();
    }

    public StringProperty lastNameProperty() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName.set(lastName);
    }

    public String getEmployeeIdString() {
        return employeeIdString.get();
    }

    public StringProperty employeeIdStringProperty() {
        return employeeIdString;
    }

    public void setEmployeeIdString(String employeeIdString) {
        this.employeeIdString.set(employeeIdString);
    }

    public String getEmployeeStartDateIso8601() {
        return employeeStartDateIso8601.get();
    }

    public StringProperty employeeStartDateIso8601Property() {
        return employeeStartDateIso8601;
    }

    public void setEmployeeStartDateIso8601(String employeeStartDateIso8601) {
        this.employeeStartDateIso8601.set(employeeStartDateIso8601);
    }

    public String getTitle() {
        return title.get();
    }

    public StringProperty titleProperty() {
        return title;
    }

    public void setTitle(String title) {
        this.title.set(title);
    }

    public String getPhotoBase64() {
        return photoBase64.get();
    }

    public StringProperty photoBase64Property() {
        return photoBase64;
    }

    public void setPhotoBase64(String photoBase64) {
        this.photoBase64.set(photoBase64);
    }

    public int getRoleId() {
        return roleId.get();
    }

    public IntegerProperty roleIdProperty() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId.set(roleId);
    }

    public boolean isManager() {
        return manager.get();
    }

    public BooleanProperty managerProperty() {
        return manager;
    }

    public void setManager(boolean manager) {
        this.manager.set(manager);
    }

    public ObservableList<String> getLocations() {
        return locations.get();
    }

    public ListProperty<String> locationsProperty() {
        return locations;
    }

    /**
     * Makes the property hold the given list itself rather than copying its items, so later
     * changes to that list show through getLocations; setOrganizations works the same way.
     */
    public void setLocations(ObservableList<String> locations) {
        this.locations.set(locations);
    }

    public ObservableList<String> getOrganizations() {
        return organizations.get();
    }

    public ListProperty<String> organizationsProperty() {
        return organizations;
    }

    public void setOrganizations(ObservableList<String> organizations) {
        this.organizations.set(organizations);
    }

    /**
     * Joins first and last name with one space when both are non-empty, otherwise uses whichever
     * is non-empty, and falls back to the email only when both are empty. For example, first "Ann"
     * with last "" gives "Ann", and two empty names give the email.
     */
    public String formatFullName() {
        final StringBuilder buf = new StringBuilder();
        if (!firstName.get().isEmpty()) {
            buf.append(firstName.get());
            if (!lastName.get().isEmpty()) {
                buf.append(' ');
                buf.append(lastName.get());
            }
        } else {
            if (!lastName.get().isEmpty()) {
                buf.append(lastName.get());
            } else {
                buf.append(email.get());
            }
        }
        return buf.toString();
    }
}

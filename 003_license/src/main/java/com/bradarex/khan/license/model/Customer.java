/*
 * Holds a license's customer contact details, read from and written to JSON with the keys company,
 * username, email and phone.
 */
package com.bradarex.khan.license.model;

import com.bradarex.khan.agent.org.json.simple.JSONObject;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class Customer implements JSONStreamAware, Serializable {
	/**
	 * The empty-string defaults hold only for objects built directly. fromMap overwrites every
	 * field, with null for a missing key because JSONObject.get returns null.
	 */
	private String company = "";
	private String username = "";
	private String email = "";
	private String phone = "";

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Each value is cast to String, so a non-string JSON value throws ClassCastException; a null
	 * map throws NullPointerException.
	 */
	public static Customer fromMap(JSONObject map) {
		Customer customer = new Customer();
		customer.setCompany((String) map.get("company"));
		customer.setUsername((String) map.get("username"));
		customer.setEmail((String) map.get("email"));
		customer.setPhone((String) map.get("phone"));

		return customer;
	}

	@Override
	public void writeJSONString(Writer out) {
		// A fresh HashMap is serialized, so key order in the output is not fixed. IOException is
		// wrapped unchecked because this override declares no checked exceptions.
		Map map = new HashMap();
		map.put("company", this.getCompany());
		map.put("username", this.getUsername());
		map.put("email", this.getEmail());
		map.put("phone", this.getPhone());

		try {
			JSONObject.writeJSONString(map, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer("Customer{");
		sb.append("company='").append(company).append('\'');
		sb.append(", username='").append(username).append('\'');
		sb.append(", email='").append(email).append('\'');
		sb.append(", phone='").append(phone).append('\'');
		sb.append('}');
		return sb.toString();
	}
}

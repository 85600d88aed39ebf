/*
 * Holds a license user's contact details and converts them to and from two forms. One is a JSON
 * object with keys company, username, email and phone. The other is a pipe-delimited string in
 * that field order. parse and toDelimitedString handle the pipe form, and fromMap and
 * writeJSONString handle the JSON form.
 */
package com.bradarex.khan.license.model;

import com.bradarex.khan.agent.org.json.simple.JSONObject;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class User implements JSONStreamAware, Serializable {
	private String company = "";
	private String username = "";
	private String email = "";
	private String phone = "";

	public void parse(String str){
		try {
			// The pipe is escaped because split takes a regex. Split drops trailing empty parts,
			// so "a|b|c|" yields three parts and fails the check below.
			String[] arr = str.split("\\|");

			if(arr.length != 4) throw new Exception("User data format error!");

			// Fields are set only after the length check passes, so a malformed string leaves the
			// object unchanged.
			this.setCompany(arr[0]);
			this.setUsername(arr[1]);
			this.setEmail(arr[2]);
			this.setPhone(arr[3]);

		} catch(Throwable e){
			// The throw keyword only satisfies the compiler's flow analysis; rethrow always
			// throws, passing any error, including a NullPointerException for null input, through
			// undeclared.
			throw rethrow(e);
		}
	}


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
	 * Round-trips through parse only when no field contains a pipe and phone is non-empty; an
	 * empty phone leaves a trailing empty part that split drops.
	 */
	public String toDelimitedString() {
		return this.company+"|"+this.username+"|"+this.email+"|"+this.phone;
	}

	/**
	 * Missing keys give null fields, replacing the empty-string defaults; non-string values throw
	 * ClassCastException.
	 */
	public static User fromMap(JSONObject map) {
		User user = new User();
		user.setCompany((String) map.get("company"));
		user.setUsername((String) map.get("username"));
		user.setEmail((String) map.get("email"));
		user.setPhone((String) map.get("phone"));

		return user;
	}
	
	@Override
	public void writeJSONString(Writer out) {
		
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
		final StringBuffer sb = new StringBuffer("User{");
		sb.append("company='").append(company).append('\'');
		sb.append(", username='").append(username).append('\'');
		sb.append(", email='").append(email).append('\'');
		sb.append(", phone='").append(phone).append('\'');
		sb.append('}');
		return sb.toString();
	}

	
	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> T rethrow(Throwable e) throws T {
		// The cast is erased at runtime, so the original throwable is thrown as-is. T is inferred
		// as RuntimeException in parse, so no throws clause is demanded.
		throw (T) e;
	}
}

/*
 * Describes one license: its validity window, product, allowed IP list, holder details and nested
 * User and Customer records. fromMap builds it from the decrypted license JSON, and
 * writeJSONString writes the same keys back with dates as epoch milliseconds. The end date is
 * derived: setDuration recomputes toDate from fromDate, so fromDate has to be set first. getIpAddr
 * normalizes the stored IP text into a comma list used both for display and for IP matching.
 */
package com.bradarex.khan.license.model;

import com.bradarex.khan.agent.org.json.simple.JSONObject;
import com.bradarex.khan.agent.org.json.simple.JSONStreamAware;
import com.bradarex.khan.license.util.Converters;
import com.bradarex.khan.license.util.DateFormats;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseInfo implements JSONStreamAware, Serializable {
	private Integer id = null;
	private int duration;
	private Date fromDate;
	private Date toDate;
	private String productKey;
	private String productType;
	private String productName;
	private String ipAddr;
	private String holder;
	private String memo;
	private String licenseKey;
	/**
	 * Defaults to construction time; fromMap always replaces it with the JSON value.
	 */
	private Date issueDate = new Date();
	private String licenseType;

	private User user;
	private Customer customer;

	public String getFromDateString() {
		return DateFormats.formatDate(fromDate);
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * toDate becomes fromDate plus duration+1 calendar days, minus one second. With fromDate at
	 * midnight of day D and duration 30, toDate is 23:59:59 on day D+30. A null fromDate makes
	 * Calendar.setTime throw NullPointerException.
	 */
	public void setDuration(int duration) {
		this.duration = duration;

		Calendar cal = Calendar.getInstance();
		cal.setTime(fromDate);
		cal.add(Calendar.DATE, duration + 1);
		cal.add(Calendar.SECOND, -1);

		this.toDate = cal.getTime();
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getHolder() {
		return holder;
	}

	public void setHolder(String holder) {
		this.holder = holder;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	/**
	 * Rewrites the stored field on each call. Newlines and spaces become commas, empty entries are
	 * dropped, and the rest are rejoined with commas plus a line break after every fifth entry. "a
	 * b,,c" becomes "a,b,c", and six entries give "a,b,c,d,e,\nf". Those inserted newlines turn
	 * back into dropped empties on the next call, so repeated calls return the same text.
	 */
	public String getIpAddr() {
		if(ipAddr != null) {
			ipAddr = ipAddr.replaceAll("\n", ",");
			ipAddr = ipAddr.replaceAll(" ", ",");

			String[] ips = ipAddr.split(",");

			// 공백 IP 제거
			List div = new ArrayList();
			for (int i =0; i< ips.length; i++) {
				String chkIP = ips[i].trim();
				boolean isnull = (chkIP == null || chkIP.length() == 0);
				if(!isnull) {
					div.add(chkIP);
				}
			}

			StringBuffer sb = new StringBuffer();

			// 5개 마다 줄 바꿈 넣기
			int cnt = 1;
			for(int i=0; i<div.size(); i++) {
				String segment = (String) div.get(i);

				sb.append(segment + ",");

				// cnt counts entries from 1, so the break follows entries 5, 10, 15 and so on.
				if( (cnt++ % 5) == 0 ) {
					sb.append("\n");
				}
			}

			String tmp = sb.toString();
			// With a multiple of five entries the text ends in ",\n"; the newline is cut here and
			// the trailing comma on the next step.
			if(tmp.endsWith("\n")) {
				tmp = tmp.substring(0, tmp.length() - 1);
			}

			// 마지막 , 제거
			tmp = tmp.substring(0, tmp.length() - 1);

			return tmp;
		}
		return null;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(Date issueDate) {
		this.issueDate = issueDate;
	}

	public String getIssueDateString() {
		return DateFormats.formatDate(this.issueDate);
	}

	public String getToDateString() {
		return DateFormats.formatDate(toDate);
	}


	/**
	 * Builds the object from decrypted license JSON, reading dates as epoch-millisecond numbers
	 * through Converters.toLong.
	 */
	public static LicenseInfo fromMap(JSONObject map) {
		LicenseInfo licenseFormat = new LicenseInfo();
		licenseFormat.setId(Converters.toInteger(map.get("id")));
		licenseFormat.setFromDate(new Date(Converters.toLong(map.get("fromDate"))));
		licenseFormat.setToDate(new Date(Converters.toLong(map.get("toDate"))));
		licenseFormat.setIssueDate(new Date(Converters.toLong(map.get("issueDate"))));
		// Must follow setFromDate, since setDuration reads fromDate; it also replaces the toDate
		// just read from the JSON.
		licenseFormat.setDuration(Converters.toInteger(map.get("duration")));
		licenseFormat.setProductKey((String) map.get("productKey"));
		licenseFormat.setProductType((String) map.get("productType"));
		licenseFormat.setProductName((String) map.get("productName"));
		licenseFormat.setProductName((String) map.get("productName"));
		licenseFormat.setIpAddr((String) map.get("ipAddr"));
		licenseFormat.setHolder((String) map.get("holder"));
		licenseFormat.setMemo((String) map.get("memo"));
		licenseFormat.setLicenseKey((String) map.get("licenseKey"));
		licenseFormat.setLicenseType((String) map.get("licenseType"));
		// The user and customer entries must be present JSON objects; a missing one reaches
		// fromMap as null and throws NullPointerException.
		licenseFormat.setUser(User.fromMap((JSONObject) map.get("user")));
		licenseFormat.setCustomer(Customer.fromMap((JSONObject) map.get("customer")));

		return licenseFormat;
	}

	/**
	 * Keys mirror those read by fromMap, so the written output can be read back the same way.
	 */
	@Override
	public void writeJSONString(Writer out) {
		Map map = new HashMap();
		map.put("id", this.getId());
		map.put("duration", this.getDuration());
		map.put("fromDate", this.getFromDate().getTime());
		map.put("toDate", this.getToDate().getTime());
		// Only issueDate is null-guarded; fromDate and toDate are dereferenced directly, so both
		// must be set before writing.
		map.put("issueDate", this.getIssueDate()==null?null:this.getIssueDate().getTime());
		map.put("productKey", this.getProductKey());
		map.put("productType", this.getProductType());
		map.put("productName", this.getProductName());
		// Writes the normalized text from getIpAddr, which may hold line breaks and differ from
		// the raw input.
		map.put("ipAddr", this.getIpAddr());
		map.put("holder", this.getHolder());
		map.put("memo", this.getMemo());
		map.put("licenseKey", this.getLicenseKey());
		map.put("licenseType", this.getLicenseType());
		// User and Customer are JSONStreamAware, so JSONObject.writeJSONString nests their own
		// JSON output under these keys.
		map.put("user", this.getUser());
		map.put("customer", this.getCustomer());

		try {
			JSONObject.writeJSONString(map, out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer("LicenseInfo{");
		sb.append("id=").append(id);
		sb.append(", duration=").append(duration);
		sb.append(", fromDate=").append(fromDate);
		sb.append(", toDate=").append(toDate);
		sb.append(", productKey='").append(productKey).append('\'');
		sb.append(", productType='").append(productType).append('\'');
		sb.append(", projectName='").append(productName).append('\'');
		sb.append(", ipAddr='").append(ipAddr).append('\'');
		sb.append(", holder='").append(holder).append('\'');
		sb.append(", memo='").append(memo).append('\'');
		sb.append(", licenseKey='").append(licenseKey).append('\'');
		sb.append(", issueDate=").append(issueDate);
		sb.append(", licenseType='").append(licenseType).append('\'');
		sb.append(", user=").append(user);
		sb.append(", customer=").append(customer);
		sb.append('}');
		return sb.toString();
	}
}

/*
 * Decodes, decrypts and parses license strings into LicenseInfo objects, checks their date window
 * and allowed IP list, and keeps each accepted license in a static list shared by all callers.
 * addLicense drives the pipeline: Base64 text through LicenseReader, decryption with CryptoUtil's
 * default key and IV, JSON parsing, LicenseInfo.fromMap, then validate. getInstance must run
 * before the list is usable, because the list is created alongside the first instance.
 * printLicense reports only the first stored license.
 */
package com.bradarex.khan.license;

import com.bradarex.khan.agent.org.json.simple.JSONObject;
import com.bradarex.khan.license.model.LicenseInfo;
import com.bradarex.khan.license.model.User;
import com.bradarex.khan.license.util.LicenseReader;
import com.bradarex.khan.license.util.CryptoUtil;
import com.bradarex.khan.license.util.MinuteFormatter;

import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 *
 * 라이센스 확인 클래스
 * 
 */
public class LicenseManager{ 
	/**
	 * Lazily created singleton; licenseInfoList is created in the same branch, so both stay null
	 * until the first getInstance call.
	 */
	private static LicenseManager instance = null;
	private static List licenseInfoList = null;

	public static LicenseManager getInstance(){
		if(instance == null){
			instance = new LicenseManager();
			licenseInfoList = new ArrayList();
		}
		return instance;
	}

	/**
	 * Returns the live shared list itself, not a copy; it is null before getInstance has been
	 * called.
	 */
	public static List getLicenseInfoList() {
		return licenseInfoList;
	}

	public LicenseInfo addLicense(String base64EncodedLicenseKey) {
		return addLicense(base64EncodedLicenseKey, null);
	}

	/**
	 * validatingIp is matched against the license's IP entries. With null, the IP check passes
	 * only when the first entry is "*.*.*.*", because any other entry reaches startsWith on null
	 * and counts as a mismatch.
	 */
	public LicenseInfo addLicense(String base64EncodedLicenseKey, String validatingIp) {
		try {
			IvParameterSpec ivSpec = CryptoUtil.defaultIv();
			SecretKey secretKey = CryptoUtil.defaultKey();


			// Base64 decode
			StringReader stringReader = new StringReader(base64EncodedLicenseKey);
			// LicenseReader turns the Base64 text into ciphertext bytes; new String then uses the
			// platform default charset to rebuild the text handed to decryptString.
			byte[] decodedBytes = (new LicenseReader(stringReader)).readLicense();
			String decodedStringByByteArray = new String(decodedBytes);

			// decrypt
			String decryptedString = CryptoUtil.decryptString(decodedStringByByteArray, secretKey, ivSpec);

			com.bradarex.khan.agent.org.json.simple.parser.JSONParser parser = new com.bradarex.khan.agent.org.json.simple.parser.JSONParser();
			// The decrypted text must be a JSON object; any other JSON value makes this cast throw
			// ClassCastException, which none of the catches below handle.
			JSONObject licenseMap = (JSONObject)parser.parse(decryptedString);
			LicenseInfo licenseInfo = LicenseInfo.fromMap(licenseMap);

			// validation start & end date
			validate(licenseInfo, validatingIp);
			
			// Reached only after validate returns, so rejected licenses are never stored; adding
			// the same key twice stores two entries.
			LicenseManager.licenseInfoList.add(licenseInfo);

			return licenseInfo;

		} catch(com.bradarex.khan.agent.org.json.simple.parser.ParseException e) {

			// Each checked parse, I/O and crypto failure becomes an InvalidLicenseException with
			// the default message; unchecked ones, including those from validate, pass through
			// unchanged.
			throw new InvalidLicenseException();
			
		} catch (IOException e) {
			// Only the I/O path prints a stack trace before converting.
			e.printStackTrace();
			throw new InvalidLicenseException();

		} catch (NoSuchAlgorithmException e) {
			throw new InvalidLicenseException();

		} catch (InvalidKeySpecException e) {
			throw new InvalidLicenseException();

		} catch (NoSuchPaddingException e) {
			throw new InvalidLicenseException();

		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidLicenseException();

		} catch (InvalidKeyException e) {
			throw new InvalidLicenseException();

		} catch (BadPaddingException e) {
			throw new InvalidLicenseException();

		} catch (IllegalBlockSizeException e) {
			throw new InvalidLicenseException();
		}
	}

	/**
	 * Checks run in order: end date, start date, IP list. The first failure throws and skips the
	 * rest. Both bounds are inclusive, so a current time exactly equal to toDate or fromDate still
	 * passes.
	 */
	public static void validate(LicenseInfo licenseInfo, String validatingIP) {

		long now = System.currentTimeMillis();


		// toDate is the value derived by setDuration, not the toDate stored in the license JSON.
		if(now > licenseInfo.getToDate().getTime()) {

			throw new ExpiredLicenseException("The license of " + licenseInfo.getProductName() + "["
							+ licenseInfo.getLicenseKey() + "] expired on " + licenseInfo.getToDateString() + ".");
		}

		// A license that has not started yet is reported as invalid, not as expired.
		if(now < licenseInfo.getFromDate().getTime()) {

			throw new InvalidLicenseException("The license of " + licenseInfo.getProductName() + "["
							+ licenseInfo.getLicenseKey() + "] does not take effect until " + licenseInfo.getFromDateString() + ".");
		}
        isInStartIps(licenseInfo, validatingIP);
	}

    /**
     * License 파일에 기입된 IP 리스트에 대해서 OK 인가 체크.
     */
    private static void isInStartIps(LicenseInfo licenseInfo, String validatingIP) {
        // getIpAddr returns a comma list that may contain line breaks after every fifth entry; the
        // trim in the matching loop removes them.
        String s = licenseInfo.getIpAddr();
        isInStartIps(s.split(","), validatingIP);

    }

    /**
     * Entries are tried in order and the first match accepts. "*.*.*.*" accepts any address; any
     * other entry must be a prefix of validatingIP after the wildcard cut below.
     */
    private static void isInStartIps(String[] ips, String validatingIP) {
        boolean isIPOk = false;
        try {
            //== 유효 IP가 있는지 먼저 체크해 본다.
            for (int i =0; i< ips.length; i++) {
                String chkIP = ips[i].trim();

                if("*.*.*.*".equals(chkIP)) {
                    isIPOk = true;
                    break;
                }
                if(chkIP.contains(".*")) {
                    chkIP = chkIP.substring(0, chkIP.indexOf("*"));
                }

                if(validatingIP.startsWith(chkIP)) {
                    isIPOk = true;
                    break;
                }
            }

            //== 유효한 IP 라고 1번이라도 처리가 되면 OK!
            //== 아무 일도 없다면,,, 모두 유효하지 않은 IP
        } catch (Exception e) {
            // Any exception while matching, such as a null validatingIP reaching startsWith,
            // counts as no match instead of escaping.
            isIPOk = false;
        }


        if (!isIPOk) {
            throw new InvalidLicenseException("It doesn't match the IP list.");
        }
    }

    /**
     * Exercises the wildcard path against four addresses; "*.*.*.*" accepts each one, and any
     * exception would be swallowed silently.
     */
    public static void main(String[] args) {
        String[] ips = new String[] {"*.*.*.*"};
        String validatingIP;

        try {
            validatingIP = "192.168.23.109";
            isInStartIps(ips, validatingIP);
        } catch(Exception e) {
        }

        try {
            validatingIP = "203.0.113.109";
            isInStartIps(ips, validatingIP);
        } catch(Exception e) {
        }

        try {
            validatingIP = "10.10.23.109";
            isInStartIps(ips, validatingIP);
        } catch(Exception e) {
        }


        try {
            validatingIP = "203.0.113.1";
            isInStartIps(ips, validatingIP);
        } catch(Exception e) {
        }



    }



	public void printLicense() {
		System.out.println("==================================================");
		System.out.println("  VENDOR Cluster License");
		System.out.println("--------------------------------------------------");
		try {
			// Reads only the first stored license; an empty or not-yet-created list throws inside
			// the try, and the invalid-user line is printed after the header.
			LicenseInfo licenseInfo = (LicenseInfo)LicenseManager.getLicenseInfoList().get(0);
			
			User user = licenseInfo.getUser();
			System.out.println(" - Company : "+user.getCompany());
			System.out.println(" - User    : "+user.getUsername());
			System.out.println(" - E-Mail  : "+user.getEmail());
			System.out.println(" - Phone   : "+user.getPhone());
			System.out.println(" - Product : "+licenseInfo.getProductName());
			System.out.println(" - IP Addr : "+licenseInfo.getIpAddr());
			// Dates here go through MinuteFormatter, while printInfo uses the DateFormats strings
			// from LicenseInfo.
			System.out.println(" - Start   : "+MinuteFormatter.format(licenseInfo.getFromDate()));
			System.out.println(" - Expire  : "+MinuteFormatter.format(licenseInfo.getToDate()));
			System.out.println("--------------------------------------------------");
			System.out.println(" - Sales   : sales@vendor.example");
			System.out.println(" - Support : http://support.vendor.example/");
			System.out.println("==================================================");
		} catch (Exception e) {
			System.out.println(" - Invalid User Information");
		}
	}
}

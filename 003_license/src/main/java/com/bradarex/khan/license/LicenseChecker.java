/*
 * Validates an encoded license string at construction time by handing it to the shared
 * LicenseManager. Any failure prints a localized error banner to standard error and then escapes.
 * A successful construction means the license was decoded, decrypted, parsed, checked for dates
 * and IP, and is now held in the manager's list. Its details can also be printed to standard
 * output. Every failure reaches the caller as ExpiredLicenseException or InvalidLicenseException.
 */
package com.bradarex.khan.license;

import com.bradarex.khan.license.model.LicenseInfo;
import com.bradarex.khan.license.model.User;

/**
 *
 * 라이센스 확인 클래스
 * 
 */
public class LicenseChecker {

	/**
	 * licenseFilePath is passed straight to addLicense as the Base64 license text and is never
	 * opened as a file. The boolean only decides whether printInfo runs.
	 */
	public LicenseChecker(String licenseFilePath, boolean setSystemPropertiesWithLicenseInfo) {

		// Null or empty input is rejected before the singleton is touched, so no license is added.
		if(licenseFilePath == null || licenseFilePath.equals("")){
			System.err.println("============== ERROR ===============");
			System.err.println("라이센스 문자열이 없습니다.");
			System.err.println("sales@vendor.example으로 연락하셔서, 발급 받으시기 바랍니다.");

			throw new InvalidLicenseException();
		}

		try {
			// The overload without an IP is used, so validation runs with a null IP; see the IP
			// matching in LicenseManager for which licenses still pass.
			LicenseInfo licenseInfo = LicenseManager.getInstance().addLicense(licenseFilePath);
			
			if (setSystemPropertiesWithLicenseInfo)
				this.printInfo(licenseInfo);
			
		} catch(ExpiredLicenseException e) {
			// Both license exceptions are unchecked, so these catches must stay above
			// catch(Exception) to rethrow the same object with its specific message.
			System.err.println("============== ERROR ===============");
			System.err.println("라이센스 사용기간이 지났습니다.");
			System.err.println("sales@vendor.example으로 연락하셔서, 재발급 받으시기 바랍니다.");
			
			throw e;

		} catch(InvalidLicenseException e) {
			
			System.err.println("============== ERROR ===============");
			System.err.println("라이센스 파일이 유효하지 않습니다.");
			System.err.println("sales@vendor.example으로 연락하셔서, 발급 받으시기 바랍니다.");
			
			throw e;

		} catch(Exception e) {
			System.err.println("============== ERROR ===============");
			System.err.println("라이센스 파일이 유효하지 않습니다.");
			System.err.println("sales@vendor.example으로 연락하셔서, 발급 받으시기 바랍니다.");
			
			// Any other failure, such as a ClassCastException or NullPointerException from
			// malformed license fields, is replaced by an InvalidLicenseException with the default
			// message and no attached cause.
			throw new InvalidLicenseException();
		}
	}

	/**
	 * Needs a non-null user. getIpAddr may insert a line break after every fifth address, so long
	 * IP lists wrap across several output lines.
	 */
	public void printInfo(LicenseInfo licenseInfo) {
		System.out.println("==================================================");
		System.out.println(" 벤 더  VENDOR "+licenseInfo.getProductName()+" 라이센스  정보 ");
		System.out.println("--------------------------------------------------");
		System.out.println(" - 제품명 : "+licenseInfo.getProductName());
		System.out.println(" - 제품키 : "+licenseInfo.getProductKey());
		
		User user = licenseInfo.getUser();
		System.out.println(" - 회사명 : "+user.getCompany());
		System.out.println(" - 사용자 : "+user.getUsername());
		System.out.println(" - 이메일 : "+user.getEmail());
		System.out.println(" - 연락처 : "+user.getPhone());
		System.out.println(" - 사용IP : "+licenseInfo.getIpAddr());
		System.out.println(" - 시작일 : "+licenseInfo.getFromDateString());
		System.out.println(" - 종료일 : "+licenseInfo.getToDateString());
		System.out.println("==================================================");
	}

	/**
	 * Runs the check once on an embedded encoded license with printing enabled; an invalid or
	 * expired key makes the constructor throw out of main.
	 */
	public static void main(String[] args) {

		new LicenseChecker("dVVkUE9pbnl5ckJyRjdkTnVKWnlyOXdHd09haWJuVlNRdklMT1d0dzRMTFFMVjhD\n" +
"WjNQK0wyL1JpWmo3RW9DcjhsQmM3clpMTXQxbVhCN0tVbVNHY0pwR0VlNVovaEg0\n" +
"eGlsQXh5WVUwL2tsT3Y3STJKOWZIZXNtQnA3UFNQc1BuVW4xY1ZIMmFUSGV0Witv\n" +
"WDRldDFiY2djR1E5K3RTVUwvQ1JYd0N6M0VOMEgxcWliYW5sNUNjWDhBRzJuMjVj\n" +
"c3o2MVZMKzhxYzBXY1pDUGpZcmMvUndham5taE9uRHB2QjB3VkRFT1dYT1k3WXRz\n" +
"eTk4WUJwR0JTdFlPczZMRnlvV01jbUI2NmxmbWpnN3QyektEWjBpSFgvbE5XZFNP\n" +
"NWduZXo2bGVGK21qMTdjKzJ5WnVqRXVpcDFJWlpDc2YrS0l4VzNhRlFsVXlhMGRo\n" +
"SzRVZFh3UFY4QmcyczRzeTZkeUFkbTFkV3BYTW1Ua2RPcXNUUGZwMlZKWExUYUZi\n" +
"WW5hOGhLMGFMNVM3OFhzTERaYjJpWU9rOEgyTjY3bDkybXoyelVGQXg2bG9mWWw0\n" +
"L2JFTytrckovZDZJU1dRSlpRRlJtNzdMYno2NmZJUTN0VnZEbUxmUUFRV2p2dHJ0\n" +
"cUxDbDViTWphVmU1NFJCb2tueXY0TnhZdnZaMVZGYjEvTGhIM2JSWmNkSnp0ODhB\n" +
"OEluY0xTZlAveDMzNmNwa2cxRjNRaTQxRTl4aHF1dUZBVndIWnRReXlEaTlUOFBn\n" +
"bkFlemc4YUVYS3hJTXhrSnVHT3VHVVNQT281ZXFaS084SE1PSFVsRFBGUWRDbm9Q\n" +
"QXU3N2xOcjhVQWdzc0J4b01lZVZNSDRHSG5XVkcwaUxXMXJDNnRKbnBpbzhMMm9H\n" +
"c3lacnU2SVZrRWVQQzZnbm9pTHdXMXNyS1d6N2RnQmR4RVJocW9OQUFQM0RkZUwr\n" +
"T2hiTm9RPT0=", true);

	}
}

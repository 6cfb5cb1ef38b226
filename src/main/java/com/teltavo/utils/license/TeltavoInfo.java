/*
 * Supplies the vendor name, public keys and default strength that the licensing library's
 * VendorInfo asks for; LicenseManager creates one and hands it to every License it builds.
 */
package com.teltavo.utils.license;

import com.macrovision.flexlm.FlexlmConstants;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.VendorInfo;
import com.macrovision.flexlm.misc.FlexlmPublicKey;

import java.security.PublicKey;

public class TeltavoInfo extends VendorInfo implements FlexlmConstants {
	public TeltavoInfo() throws FlexlmException {
	}

	public String getVendorName() {
		return "TELTAVO";
	}

	/**
	 * Only strengths 2, 3 and 4 get a key; any other value skips every case and returns null.
	 */
	public PublicKey getPublicKey(int strength) {
		FlexlmPublicKey croKey = null;

		switch (strength) {
		case 2:
			croKey = new FlexlmPublicKey(getVendorName(), "43A953FB1E8FA6092F681307A7621F22");
			break;
		case 3:
			croKey = new FlexlmPublicKey(getVendorName(), "44ACE92BFA3D64D56853ED558CBB4D4EDBFCB8FCB845");
			break;
		case 4:
			croKey = new FlexlmPublicKey(getVendorName(), "4427EE098FDEF1A0D9B312BDDE9788D6749905DD6689FD279D42FE6AAA70D8");
			break;
		}
		return croKey;
	}

	public int[] getEncryptionSeeds() {
		return new int[] { 0x00000000, 0x00000000 };
	}

	public int[] getVendorKeys() {
		return new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	}

	public int[] getCroKeys() {
		return new int[] { 0x00000000, 0x00000000 };
	}

	/**
	 * Matches a case in getPublicKey, so the default strength has a key.
	 */
	public int getDefaultStrength() {
		return 4;
	}
}

// Stand-in for the legacy AdMob SDK (com.google.ads), which is not served here. Only what
// manager/UIFactory calls; it requests nothing.
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}

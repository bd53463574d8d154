/*
 * Sorts a clicked link into three kinds by its prefix: internal links keep the text after the
 * prefix as a separate target, two external keywords are swapped for fixed addresses, and every
 * other link is kept as given.
 */
package com.garvolin.core.events;

public class OnClickLinkEvent {
	private static final boolean DEBUG_VERBOSE = true;
	private static final boolean VERBOSE = false;


	private boolean internal;
	public String url;
	private String internalUrl;

	public OnClickLinkEvent(String url) {
		this.url = url;

		if (url.startsWith("internal:")) {
			internal = true;

			// For example, "internal:home" splits into "" and "home", so internalUrl becomes
			// "home"; any other number of pieces leaves internalUrl null.
			String[] arr = url.split("internal\\:");
			if (arr != null && arr.length == 2) {
				internalUrl = arr[1];
			}
		} else if (url.startsWith("external:")) {

			String[] arr = url.split("external\\:");
			if (arr != null && arr.length == 2) {
				String urlExternal = arr[1];
				if (urlExternal.equals("RALVONO")) {
					this.url = "http://www.company.example/";
				} else if (urlExternal.equals("AUTHOR")) {
					this.url = "https://profile.example/jane_doe";
				}

			}
		}
	}

	public boolean isInternal() {
		return internal;
	}

	public String getInternalUrl() {
		return internalUrl;
	}

}

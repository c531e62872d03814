/*
 * Keeps only the scheme and the encoded authority of the endpoint string. Any path is dropped, and
 * a single slash ends the result.
 */
package co.pelrovel;

import android.content.Context;
import android.net.Uri;

/**
 * The shop's web address, taken from the server endpoint: its scheme, host and port.
 */
public class GetDomainName {
    private final Context context;

    public GetDomainName(Context context) {
        this.context = context;
    }

    public String getUrlWebsite() {
        Uri endpoint = Uri.parse(context.getString(R.string.endpoint));
        return endpoint.getScheme() + "://" + endpoint.getEncodedAuthority() + "/";
    }
}

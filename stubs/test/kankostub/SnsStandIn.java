/*
 * Part of the backend stand-in (stubs/test/kankostub/KankoServer): the social networks' sign-in
 * and posting, which are not rebuilt. authorize hands back a token, verify accepts only tokens it
 * handed out, post records the message for a known token and refuses any other.
 */
package kankostub;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class SnsStandIn {
    private final Set<String> mTokens = new HashSet<String>();
    /** Posts accepted, as "service: message". */
    final List<String> mPosts = new ArrayList<String>();

    static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    synchronized Reply handle(String service, String action, Map<String, String> q) throws Exception {
        String token = q.get("access_token");
        switch (action) {
        case "authorize":
            String issued = service + "-" + UUID.randomUUID();
            mTokens.add(issued);
            return new Reply(200, new JSONObject().put("access_token", issued).toString());
        case "verify":
            return mTokens.contains(token) && token.startsWith(service + "-") ? new Reply(200, "{}") : new Reply(401, "{}");
        case "post":
            if (!mTokens.contains(token) || !token.startsWith(service + "-")) {
                return new Reply(401, "{}");
            }
            mPosts.add(service + ": " + q.get("message"));
            return new Reply(200, "{}");
        default:
            return new Reply(404, "{}");
        }
    }
}

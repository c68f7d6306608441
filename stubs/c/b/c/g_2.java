// Stand-in for Gson's obfuscated front (GsonBuilder as c.b.c.g_2, create() as b(), fromJson as i);
// hands the work on to the real com.google.gson.
package c.b.c;

import com.google.gson.GsonBuilder;

public class g_2 {
    public Gson b() {
        return new Gson(new GsonBuilder().create());
    }

    /** What create() gives: the parser. */
    public static final class Gson {
        private final com.google.gson.Gson mGson;

        Gson(com.google.gson.Gson gson) {
            mGson = gson;
        }

        public <T> T i(String json, Class<T> type) {
            return mGson.fromJson(json, type);
        }
    }
}

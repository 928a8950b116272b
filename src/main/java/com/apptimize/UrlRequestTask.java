/*
 * For each URL in a list, logs it, prepares the fetcher and issues a request through the API
 * client. Each request gets its own UrlResponseHandler built from this task. The hash is stored
 * for use elsewhere through this task.
 */
package com.apptimize;

import java.util.List;

class UrlRequestTask extends BaseTask {
    final ConfigFetcher outer;
    final List urls;
    final ApiClient apiClient;
    final String urlsHash;

    private static final String urlLogPrefix = decode("");

    UrlRequestTask(ConfigFetcher handler, List urlList, ApiClient client, String hash) {
        outer = handler;
        urls = urlList;
        apiClient = client;
        urlsHash = hash;
    }

    @Override
    public void run() {
        // The raw list is cast to a list of strings, so every element must be a String; an empty
        // list logs nothing and sends no request.
        for (String url : (List<String>) urls) {
            Logger.verboseDefaultTag(ConfigFetcher.logTag, urlLogPrefix + url);

            // prepare runs once per URL, always just before that URL's request.
            outer.prepare();

            apiClient.request(url, "", new UrlResponseHandler(this));
        }
    }

    // Decodes an XOR-obfuscated string constant with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key follows index modulo 5; for example, index 12 gives 12 % 5 = 2 and so key
            // 93.
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

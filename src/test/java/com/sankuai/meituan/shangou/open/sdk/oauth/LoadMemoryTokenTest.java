/*
 * Checks the order in which LoadMemoryToken finds a token against the fixture platform: memory
 * first, then the persisted token file, then the server's authorize or token endpoint. Each step
 * reads an endpoint's call count before and after a lookup, which shows which source answered.
 * LocalToken reads the file back, which shows what was persisted. The platform is started once for
 * the class and shared, and each test uses its own poi code, so the map keys of the tests stay
 * apart.
 */
package com.sankuai.meituan.shangou.open.sdk.oauth;

import com.sankuai.meituan.shangou.open.sdk.OpenPlatformFixture;
import com.sankuai.meituan.shangou.open.sdk.domain.TokenParam;
import com.sankuai.meituan.shangou.open.sdk.exception.SgOpenException;
import com.sankuai.meituan.shangou.open.sdk.oauth.config.OAuthConfig;
import com.sankuai.meituan.shangou.open.sdk.oauth.local.LocalToken;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Map;

import static com.sankuai.meituan.shangou.open.sdk.OpenPlatformFixture.APP_ID;
import static com.sankuai.meituan.shangou.open.sdk.OpenPlatformFixture.SECRET;
import static com.sankuai.meituan.shangou.open.sdk.OpenPlatformFixture.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LoadMemoryTokenTest {

    /**
     * The fixture's call counters keep counting across the class, so the tests compare a count
     * with its own earlier value rather than with a fixed number.
     */
    private static final String AUTHORIZE = "/api/v1/oauth/authorize";
    private static final String TOKEN = "/api/v1/oauth/token";

    @BeforeClass
    public static void startPlatform() throws Exception {
        OpenPlatformFixture.platform();
    }

    @SuppressWarnings("unchecked")
    private static TokenParam inFile(String key) throws Exception {
        // Reads the whole persisted map from the token file. A key that was never written gives
        // null, and the wrong-secret test relies on that.
        Map<String, TokenParam> map = LocalToken.getInstrance().readObjectFromInputStream();
        return map.get(key);
    }

    @Test
    public void tokensComeFromMemoryThenFileThenServer() throws Exception {
        String key = OAuthConfig.getTokenMapKey(APP_ID, "poi-1");
        long authorizeCalls = calls(AUTHORIZE);

        TokenParam first = LoadMemoryToken.readTokenCache(APP_ID, "poi-1", SECRET);
        assertTrue(first.getAccess_token().startsWith("at_"));
        // With nothing in memory or on file, the first lookup makes exactly one authorize call.
        assertEquals(authorizeCalls + 1, calls(AUTHORIZE));
        assertTrue(new File(OpenPlatformFixture.tokenDir(), OAuthConfig.TOKEN_FILE_NAME).isFile());
        assertEquals(first.getAccess_token(), inFile(key).getAccess_token());

        // The same instance comes back, so the second lookup came from memory and was not rebuilt
        // from the file.
        assertSame(first, LoadMemoryToken.readTokenCache(APP_ID, "poi-1", SECRET));

        // memory emptied, as in a new process: the file answers, the server is not asked
        LoadMemoryToken.removeAllAppTokenForTest(key);
        assertEquals(first.getAccess_token(), LoadMemoryToken.readTokenCache(APP_ID, "poi-1", SECRET).getAccess_token());
        // The authorize count has not moved, so the file answered the lookup just before this
        // line.
        assertEquals(authorizeCalls + 1, calls(AUTHORIZE));

        // a stale access token does not remove the current one
        LoadMemoryToken.removeAccessTokenCache(APP_ID, "poi-1", "at_stale");
        // Removal takes effect only when the given access token equals the stored one, so the
        // current entry is still on file.
        assertEquals(first.getAccess_token(), inFile(key).getAccess_token());

        LoadMemoryToken.removeAccessTokenCache(APP_ID, "poi-1", first.getAccess_token());
        // The entry stays in the file with its access token nulled, so the refresh token is still
        // there for the next lookup.
        assertEquals(null, inFile(key).getAccess_token());
        long tokenCalls = calls(TOKEN);
        // With no access token but a refresh token, the lookup makes one token call and no
        // authorize call. Both tokens change, and the new access token is written to the file.
        TokenParam refreshed = LoadMemoryToken.readTokenCache(APP_ID, "poi-1", SECRET);
        assertEquals(tokenCalls + 1, calls(TOKEN));
        assertEquals(authorizeCalls + 1, calls(AUTHORIZE));
        assertNotEquals(first.getAccess_token(), refreshed.getAccess_token());
        assertNotEquals(first.getRefresh_token(), refreshed.getRefresh_token());
        assertEquals(refreshed.getAccess_token(), inFile(key).getAccess_token());
    }

    @Test
    public void rejectedRefreshTokenFallsBackToAuthorize() throws Exception {
        String key = OAuthConfig.getTokenMapKey(APP_ID, "poi-2");
        TokenParam first = LoadMemoryToken.readTokenCache(APP_ID, "poi-2", SECRET);
        // Nulls the access token and plants a refresh token the platform does not know, so the
        // next lookup has to try a refresh that will be refused.
        LoadMemoryToken.setWrongTokenForTest(key, null, "rt_unknown");
        long tokenCalls = calls(TOKEN);
        long authorizeCalls = calls(AUTHORIZE);

        TokenParam again = LoadMemoryToken.readTokenCache(APP_ID, "poi-2", SECRET);
        // One refused refresh call, then one authorize call as the fallback.
        assertEquals(tokenCalls + 1, calls(TOKEN));
        assertEquals(authorizeCalls + 1, calls(AUTHORIZE));
        assertTrue(again.getAccess_token().startsWith("at_"));
        assertNotEquals(first.getAccess_token(), again.getAccess_token());
        // The file now holds the refresh token issued by the fallback authorize.
        assertEquals(again.getRefresh_token(), inFile(key).getRefresh_token());
    }

    @Test
    public void wrongSecretIsRefusedByThePlatform() throws Exception {
        try {
            LoadMemoryToken.readTokenCache(APP_ID, "poi-3", "not-the-secret");
            fail();
        } catch (SgOpenException e) {
            // The platform's refusal text is passed through as the exception message.
            assertEquals("sig error", e.getMessage());
        }
        // A refused first lookup persists nothing under this key.
        assertEquals(null, inFile(OAuthConfig.getTokenMapKey(APP_ID, "poi-3")));
    }
}

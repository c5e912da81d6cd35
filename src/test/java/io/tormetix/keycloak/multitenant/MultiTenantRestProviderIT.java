/*
 * Starts one Keycloak server process for the whole class, waits until the multitenant resource
 * answers, then drives each endpoint over plain HTTP and checks status codes and JSON bodies.
 * Every request goes through call, which asserts the expected status before parsing, and token
 * fetches bearer tokens for requests that need a logged-in user. All tests share the one server
 * and realm, so a group created or a membership added by one test is visible to the others.
 */
package io.tormetix.keycloak.multitenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the endpoints over HTTP on the real Keycloak that the build unpacked, with the jar deployed
 * and src/test/resources/test-realm.json imported as realm "tenant".
 */
public class MultiTenantRestProviderIT {
    /**
     * 8180 is the server's default HTTP port 8080 plus the offset of 100 given at start-up.
     */
    private static final String BASE = "http://127.0.0.1:8180/auth/realms/tenant/multitenant/";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Process keycloak;

    @BeforeClass
    public static void startKeycloak() throws Exception {
        // Requires the keycloak.home system property; without it the File constructor receives
        // null and start-up fails at once.
        File home = new File(System.getProperty("keycloak.home"));
        // A fresh data directory under target each run, so the server starts without data left by
        // earlier runs.
        File data = Files.createTempDirectory(Paths.get("target"), "keycloak-data").toFile();
        ProcessBuilder pb = new ProcessBuilder(new File(home, "bin/standalone.sh").getPath(), "-b", "127.0.0.1",
                "-Djboss.socket.binding.port-offset=100", "-Djboss.server.data.dir=" + data.getAbsolutePath(),
                "-Dkeycloak.import=" + new File("src/test/resources/test-realm.json").getAbsolutePath());
        // Makes standalone.sh run the server JVM as a child and pass termination signals on to it,
        // so destroy in stopKeycloak reaches the server.
        pb.environment().put("LAUNCH_JBOSS_IN_BACKGROUND", "1");
        pb.redirectErrorStream(true).redirectOutput(new File("target/keycloak-it.log"));
        keycloak = pb.start();
        // Allows 180000 ms, three minutes, polling once a second.
        long deadline = System.currentTimeMillis() + 180000;
        while (true) {
            try {
                // Ready once this GET answers 200; connection errors while the server boots and
                // any other status both land in the catch and are retried.
                call(200, "GET", "castelRock", null);
                return;
            } catch (IOException | AssertionError e) {
                // Gives up early if the process has exited, since no later attempt could succeed.
                if (!keycloak.isAlive() || System.currentTimeMillis() > deadline) {
                    fail("the provider did not answer, see target/keycloak-it.log: " + e);
                }
                Thread.sleep(1000);
            }
        }
    }

    @AfterClass
    public static void stopKeycloak() throws Exception {
        if (keycloak != null) {
            keycloak.destroy();
            // Waits up to 60 seconds for a graceful stop before killing the process.
            if (!keycloak.waitFor(60, TimeUnit.SECONDS)) {
                keycloak.destroyForcibly().waitFor();
            }
        }
    }

    private static JsonNode call(int status, String method, String path, String body) throws IOException {
        return call(status, method, path, body, null);
    }

    private static JsonNode call(int status, String method, String path, String body, String token)
            throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(BASE + path).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Accept", "application/json");
        if (token != null) {
            con.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            // The body has to be written before getResponseCode, which sends the request.
            con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(method + " " + path, status, con.getResponseCode());
        // HttpURLConnection throws from getInputStream for status 400 and above, so error bodies
        // holding errorMessage are read from the error stream.
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        return MAPPER.readTree(in);
    }

    /** Logs the user in to the realm "tenant" through its admin-cli client, password = username. */
    private static String token(String username) throws IOException {
        // Swaps the resource segment for the realm's token endpoint, giving
        // .../realms/tenant/protocol/openid-connect/token.
        HttpURLConnection con = (HttpURLConnection) new URL(
                BASE.replace("multitenant/", "protocol/openid-connect/token")).openConnection();
        con.setDoOutput(true);
        con.getOutputStream().write(("grant_type=password&client_id=admin-cli&username=" + username + "&password="
                + username).getBytes(StandardCharsets.UTF_8));
        return MAPPER.readTree(con.getInputStream()).get("access_token").asText();
    }

    /**
     * Joins each item's name, or its username when it has none, each followed by a comma: users
     * alice and bob give "alice,bob," and a group list holding only Staff gives "Staff,".
     */
    private static String names(JsonNode list) {
        StringBuilder names = new StringBuilder();
        for (JsonNode item : list) {
            names.append(item.path("name").asText(item.path("username").asText())).append(',');
        }
        return names.toString();
    }

    @Test
    public void castelRockAnswersAnEmptyRole() throws Exception {
        JsonNode role = call(200, "GET", "castelRock", null);
        assertTrue(role.get("name").isNull());
        assertFalse(role.get("composite").asBoolean());
    }

    @Test
    public void usersListsEveryUserOfTheRealm() throws Exception {
        JsonNode users = call(200, "GET", "users", null);
        // bob, the second entry, is the disabled one.
        assertEquals("alice,bob,manager,", names(users));
        assertEquals("Alice", users.get(0).get("firstName").asText());
        assertEquals("Smith", users.get(0).get("lastName").asText());
        assertEquals("alice@example.com", users.get(0).get("email").asText());
        assertTrue(users.get(0).get("enabled").asBoolean());
        assertFalse(users.get(1).get("enabled").asBoolean());
    }

    @Test
    public void userHasIdAndGroupsAndUnknownUserIsRefused() throws Exception {
        JsonNode alice = call(200, "GET", "users/alice", null);
        assertNotNull(alice.get("id").textValue());
        assertEquals("Staff,", names(alice.get("groups")));
        assertEquals("User not exits", call(400, "GET", "users/nobody", null).get("errorMessage").asText());
    }

    @Test
    public void joinGroupAddsOneMembershipForAUserManagerOnly() throws Exception {
        String bob = call(200, "GET", "users/bob", null).get("id").asText();
        String group = call(200, "GET", "groups/siga.portal.codPersona.12345", null).get("id").asText();
        String manager = token("manager");
        // Reading ids needs no token, but joining does: none gives 401, a plain user's token 403,
        // the manager's 204.
        call(401, "PUT", "users/" + bob + "/groups/" + group, null);
        call(403, "PUT", "users/" + bob + "/groups/" + group, null, token("alice"));
        call(204, "PUT", "users/" + bob + "/groups/" + group, null, manager);
        // Repeating the join also answers 204; the count below shows it adds no second membership.
        call(204, "PUT", "users/" + bob + "/groups/" + group, null, manager);
        call(404, "PUT", "users/" + bob + "/groups/unknown", null, manager);
        String groups = names(call(200, "GET", "users/bob", null).get("groups"));
        // bob is already in Staff, so one join makes two groups; split ignores the empty piece
        // after the trailing comma.
        assertEquals(2, groups.split(",").length);
        assertTrue(groups, groups.contains("siga.portal.codPersona.12345,"));
    }

    @Test
    public void groupsListsAllOrSearchesWithThePersonCodePrefix() throws Exception {
        String all = names(call(200, "GET", "groups", null));
        // Checked with contains, because a group created by another test may already be listed.
        assertTrue(all, all.contains("Staff,") && all.contains("siga.portal.codPersona.12345,")
                && all.contains("siga.portal.codPersona.67890,"));
        // A search answers one group object, not a list, whether the term is the trailing number
        // or a longer tail of the name.
        assertEquals("siga.portal.codPersona.12345", call(200, "GET", "groups?search=12345", null).get("name").asText());
        assertEquals("siga.portal.codPersona.67890",
                call(200, "GET", "groups?search=codPersona.67890", null).get("name").asText());
        // Staff exists, yet a search for it is expected to be refused, as only names of the
        // siga.portal.codPersona. form are matched.
        call(400, "GET", "groups?search=Staff", null);
    }

    @Test
    public void createGroupAnswersTheNewGroupAndRefusesBadNames() throws Exception {
        JsonNode created = call(200, "POST", "groups", "{\"name\": \"Created\"}");
        assertEquals("Created", created.get("name").asText());
        assertEquals(created.get("id"), call(200, "GET", "groups/Created", null).get("id"));
        assertEquals("Group name is missing", call(400, "POST", "groups", "{\"name\": \"\"}").get("errorMessage").asText());
        assertEquals("Group exists with same name",
                call(400, "POST", "groups", "{\"name\": \"Staff\"}").get("errorMessage").asText());
    }

    @Test
    public void groupByNameIgnoresCaseAndUnknownIsRefused() throws Exception {
        assertEquals("Staff", call(200, "GET", "groups/sTaFf", null).get("name").asText());
        call(400, "GET", "groups/unknown", null);
    }

    @Test
    public void membersAreFullOrBriefAndPaged() throws Exception {
        String staff = call(200, "GET", "groups/Staff", null).get("id").asText();
        JsonNode full = call(200, "GET", "groups/" + staff + "/members", null);
        assertEquals("alice,bob,", names(full));
        assertTrue(full.get(0).has("totp"));
        assertFalse(call(200, "GET", "groups/" + staff + "/members?briefRepresentation=true", null).get(0).has("totp"));
        // first=1 skips alice and max=1 stops after bob.
        assertEquals("bob,", names(call(200, "GET", "groups/" + staff + "/members?first=1&max=1", null)));
        call(404, "GET", "groups/unknown/members", null);
    }
}

/*
 * Stand-in for the project service (the serviceBaseDomain setting), under /projects: users of
 * stubs/data/projects/users.json log in (form POST /account/login; a PROJECTSESSION cookie that
 * lasts 30 minutes or until /account/logout), /account/session tells whether the cookie's session
 * is valid, and every project call is a form POST to /paintspec whose "action" names it: the
 * user's projects and surfaces (list, read, create, update, delete) and a project's specification
 * as a PDF. Projects and surfaces are kept while the server runs. Without a valid session the
 * answer is 401. The web pages: /account/register (a new user, logged in at once),
 * /account/remember (a forgotten password: the page shows the reset link that a mail would carry)
 * and /account/reset (a new password from that link, logged in at once).
 */
package stubs;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class ProjectService implements HttpHandler {

    private static final long SESSION_LIFETIME = TimeUnit.MINUTES.toMillis(30);

    private static final class Session {
        final String user;
        final long expires;

        Session(String user, long expires) {
            this.user = user;
            this.expires = expires;
        }
    }

    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** project id: project fields, "user" among them */
    private final Map<Long, Map<String, String>> projects = new ConcurrentHashMap<>();
    /** surface id: surface fields, "projectId" among them */
    private final Map<Long, Map<String, String>> surfaces = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(100);
    /** password reset token: user */
    private final Map<String, String> resetTokens = new ConcurrentHashMap<>();

    ProjectService() throws IOException {
        for (JsonElement user : StubExchange.json("projects/users.json").getAsJsonArray()) {
            passwords.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject().get("password").getAsString());
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/projects".length());
        Map<String, String> form = StubExchange.params(StubExchange.body(exchange));
        String sessionId = StubExchange.cookie(exchange, "PROJECTSESSION");
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session != null && session.expires < System.currentTimeMillis()) {
            sessions.remove(sessionId);
            session = null;
        }
        if (path.equals("/account/login")) {
            String user = form.getOrDefault("username", "");
            if (form.getOrDefault("password", "").equals(passwords.get(user))) {
                logIn(exchange, user);
                StubExchange.sendJson(exchange, 200, Collections.singletonMap("username", user));
            } else {
                StubExchange.sendJson(exchange, 401, Collections.singletonMap("error", "wrong user name or password"));
            }
        } else if (path.startsWith("/account/") && accountPage(exchange, path, form)) {
            return;
        } else if (path.equals("/account/logout")) {
            if (sessionId != null) {
                sessions.remove(sessionId);
            }
            StubExchange.sendJson(exchange, 200, Collections.emptyMap());
        } else if (session == null) {
            StubExchange.sendJson(exchange, 401, Collections.singletonMap("error", "not logged in"));
        } else if (path.equals("/account/session")) {
            StubExchange.sendJson(exchange, 200, Collections.singletonMap("username", session.user));
        } else if (path.equals("/paintspec")) {
            if (form.containsKey("userId") && !form.get("userId").equals(session.user)) {
                StubExchange.sendJson(exchange, 403, Collections.singletonMap("error", "not this user"));
            } else {
                paintSpec(exchange, session.user, form);
            }
        } else {
            StubExchange.sendJson(exchange, 404, Collections.singletonMap("error", "no such page"));
        }
    }

    /** The web pages of the account; false for a path that is none of them. */
    private boolean accountPage(HttpExchange exchange, String path, Map<String, String> form) throws IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        if (!post) {
            form = StubExchange.params(exchange.getRequestURI().getRawQuery());
        }
        String user = form.getOrDefault("username", "").trim();
        String password = form.getOrDefault("password", "");
        if (path.equals("/account/register")) {
            if (!post) {
                page(exchange, 200, "Register", form("register", "<input name=username><input name=password type=password>"));
            } else if (!user.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 6) {
                page(exchange, 400, "Register", "Give your email address and a password of 6 characters or more."
                        + form("register", "<input name=username><input name=password type=password>"));
            } else if (passwords.putIfAbsent(user, password) != null) {
                page(exchange, 409, "Register", "There is already an account for " + html(user) + ".");
            } else {
                logIn(exchange, user);
                page(exchange, 200, "Welcome", "Your account " + html(user) + " has been created.");
            }
        } else if (path.equals("/account/remember")) {
            if (!post) {
                page(exchange, 200, "Forgotten password", form("remember", "<input name=username>"));
            } else if (!passwords.containsKey(user)) {
                page(exchange, 404, "Forgotten password", "There is no account for " + html(user) + ".");
            } else {
                String token = UUID.randomUUID().toString();
                resetTokens.put(token, user);
                page(exchange, 200, "Forgotten password", "A mail has been sent to " + html(user)
                        + " with this link: <a href=\"/projects/account/reset?token=" + token + "\">reset your password</a>");
            }
        } else if (path.equals("/account/reset")) {
            String token = form.getOrDefault("token", "");
            if (!resetTokens.containsKey(token)) {
                page(exchange, 404, "New password", "This link is not valid any more.");
            } else if (!post || password.length() < 6) {
                page(exchange, post ? 400 : 200, "New password", form("reset",
                        "<input name=token type=hidden value=" + token + "><input name=password type=password>"));
            } else {
                String owner = resetTokens.remove(token);
                passwords.put(owner, password);
                logIn(exchange, owner);
                page(exchange, 200, "New password", "Your password has been changed.");
            }
        } else {
            return false;
        }
        return true;
    }

    private void logIn(HttpExchange exchange, String user) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new Session(user, System.currentTimeMillis() + SESSION_LIFETIME));
        exchange.getResponseHeaders().add("Set-Cookie", "PROJECTSESSION=" + id + "; Path=/projects");
    }

    private static String form(String action, String fields) {
        return "<form method=post action=\"/projects/account/" + action + "\">" + fields + "<input type=submit></form>";
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        StubExchange.send(exchange, status, "text/html; charset=utf-8", ("<html><head><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void paintSpec(HttpExchange exchange, String user, Map<String, String> form) throws IOException {
        String action = form.getOrDefault("action", "");
        Map<String, String> project = projectOf(user, form.get(action.contains("Surface") || action.equals("getProjectSurfaces") ? "projectId" : "id"));
        Map<String, String> surface = surfaceOf(user, form.get("id"));
        switch (action) {
            case "getProjects":
                List<Object> list = new ArrayList<>();
                long since = Long.parseLong(form.getOrDefault("lastSyncDate", "0"));
                for (Map<String, String> each : projects.values()) {
                    if (each.get("user").equals(user) && Long.parseLong(each.get("dateModified")) > since) {
                        list.add(projectJson(each));
                    }
                }
                StubExchange.sendJson(exchange, 200, Collections.singletonMap("projects", list));
                return;
            case "createProject":
                if (form.getOrDefault("title", "").isEmpty()) {
                    break;
                }
                project = new LinkedHashMap<>();
                project.put("id", String.valueOf(ids.incrementAndGet()));
                project.put("user", user);
                projects.put(Long.valueOf(project.get("id")), project);
                writeProject(project, form);
                StubExchange.sendJson(exchange, 200, Collections.singletonMap("project", projectJson(project)));
                return;
            case "getSurfaces":
                StubExchange.sendJson(exchange, 200, Collections.singletonMap("surfaces", surfacesJson(user, null)));
                return;
            default:
        }
        if (action.equals("createSurface") && project != null) {
            surface = new LinkedHashMap<>();
            surface.put("id", String.valueOf(ids.incrementAndGet()));
            surfaces.put(Long.valueOf(surface.get("id")), surface);
            writeSurface(surface, form);
            StubExchange.sendJson(exchange, 200, Collections.singletonMap("surface", surfaceJson(surface)));
        } else if (action.equals("updateSurface") && surface != null && project != null) {
            writeSurface(surface, form);
            StubExchange.sendJson(exchange, 200, Collections.singletonMap("success", true));
        } else if (action.equals("deleteSurface") && surface != null) {
            surfaces.remove(Long.valueOf(surface.get("id")));
            StubExchange.sendJson(exchange, 200, Collections.singletonMap("success", true));
        } else if (project == null) {
            StubExchange.sendJson(exchange, action.isEmpty() ? 400 : 404, Collections.singletonMap("error", "no such project or surface"));
        } else if (action.equals("getProject")) {
            StubExchange.sendJson(exchange, 200, Collections.singletonMap("project", projectJson(project)));
        } else if (action.equals("updateProject") && !form.getOrDefault("title", "").isEmpty()) {
            writeProject(project, form);
            StubExchange.sendJson(exchange, 200, Collections.singletonMap("success", true));
        } else if (action.equals("deleteProject")) {
            String id = project.get("id");
            projects.remove(Long.valueOf(id));
            surfaces.values().removeIf(each -> each.get("projectId").equals(id));
            StubExchange.sendJson(exchange, 200, Collections.singletonMap("success", true));
        } else if (action.equals("getProjectSurfaces")) {
            StubExchange.sendJson(exchange, 200, Collections.singletonMap("surfaces", surfacesJson(user, project.get("id"))));
        } else if (action.equals("specification")) {
            StubExchange.send(exchange, 200, "application/pdf", specification(project));
        } else {
            StubExchange.sendJson(exchange, 400, Collections.singletonMap("error", "bad request"));
        }
    }

    private Map<String, String> projectOf(String user, String id) {
        Map<String, String> project = id == null || !id.matches("\\d+") ? null : projects.get(Long.valueOf(id));
        return project != null && project.get("user").equals(user) ? project : null;
    }

    private Map<String, String> surfaceOf(String user, String id) {
        Map<String, String> surface = id == null || !id.matches("\\d+") ? null : surfaces.get(Long.valueOf(id));
        return surface != null && projectOf(user, surface.get("projectId")) != null ? surface : null;
    }

    /** The client's modification date is kept, so both sides compare the same value. */
    private static void writeProject(Map<String, String> project, Map<String, String> form) {
        for (String field : new String[] {"title", "code", "creatorName", "description", "startDate"}) {
            project.put(field, form.getOrDefault(field, ""));
        }
        String modified = form.getOrDefault("dateModified", "");
        project.put("dateModified", modified.matches("\\d+") ? modified : String.valueOf(System.currentTimeMillis()));
    }

    private static void writeSurface(Map<String, String> surface, Map<String, String> form) {
        surface.put("projectId", form.get("projectId"));
        surface.put("systemName", form.getOrDefault("systemName", ""));
        surface.put("systemId", form.getOrDefault("systemId", ""));
        surface.put("selectionFilters", form.getOrDefault("selectionFilters", ""));
        surface.put("dateModified", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date()));
    }

    private static Map<String, String> projectJson(Map<String, String> project) {
        Map<String, String> json = new LinkedHashMap<>(project);
        json.remove("user");
        return json;
    }

    private static Map<String, String> surfaceJson(Map<String, String> surface) {
        Map<String, String> json = new LinkedHashMap<>(surface);
        json.put("selectionFilters", surface.get("selectionFilters").replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;"));
        return json;
    }

    private List<Object> surfacesJson(String user, String projectId) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> surface : surfaces.values()) {
            if (projectOf(user, surface.get("projectId")) != null && (projectId == null || projectId.equals(surface.get("projectId")))) {
                list.add(surfaceJson(surface));
            }
        }
        return list;
    }

    /** A one-page PDF listing the project and its surfaces. */
    private byte[] specification(Map<String, String> project) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td (Specification: " + pdfText(project.get("title")) + ") Tj");
        for (Map<String, String> surface : surfaces.values()) {
            if (surface.get("projectId").equals(project.get("id"))) {
                text.append(" 0 -24 Td (").append(pdfText(surface.get("systemName") + ": " + surface.get("systemId"))).append(") Tj");
            }
        }
        text.append(" ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String text) {
        return text.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}

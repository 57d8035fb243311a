// Stand-in for the company's HR server, which can't be had here: it answers the app's
// /attendance/ calls on port 80 (stubs/hosts points the app's two hosts at 127.0.0.1) from the
// employees in stubs/server/employees.txt, one line per answer. Start: java server.HrServer [newest version code]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HrServer {
    // Columns of employees.txt
    static final int IDCARD = 0, EMAIL = 1, CUST_ID = 2, EMP_ID = 3, CUST_TYPE = 4, NOFACECHECK = 5, NEEDS_PIN = 6, CODE = 7, PIN = 8, SLIP = 9;
    public static final Map<String, String[]> employees = new LinkedHashMap<>();
    public static final Map<String, String> tokens = new HashMap<>();
    public static final List<String> attendances = new ArrayList<>();
    static int version;
    static HttpServer http;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 537);
        System.out.println("HR server stand-in listening on port 80, newest version " + version);
    }

    public static void start(int newestVersion) throws IOException {
        version = newestVersion;
        employees.clear();
        tokens.clear();
        attendances.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/server/employees.txt"), StandardCharsets.UTF_8)) {
            String[] employee = line.split(";", -1);
            employees.put(employee[IDCARD], employee);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/attendance/", HrServer::handle);
        http.start();
    }

    public static void stop() {
        http.stop(0);
    }

    static void handle(HttpExchange exchange) throws IOException {
        // /attendance/{call}/{idcard}/{datetime}
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, String> form = new HashMap<>();
        String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine();
        if (body != null && !body.isEmpty()) {
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
            }
        }
        String[] employee = path.length > 3 ? employees.get(path[3]) : null;
        boolean owner = employee != null && employee[EMAIL].equals(form.get("emp_email"));
        boolean noPin = owner && employee[NEEDS_PIN].equals("0");
        String answer;
        switch (path.length > 2 ? path[2] : "") {
            case "check_version":
                answer = String.valueOf(version);
                break;
            case "update_token":
                answer = updateToken(form);
                break;
            case "check_idcard":
                answer = employee == null ? "0" : employee[CUST_TYPE] + ";" + employee[CUST_ID] + ";" + employee[EMP_ID] + ";" + employee[NOFACECHECK] + ";" + employee[EMAIL];
                break;
            case "check_pinattendance":
                answer = noPin ? "0" : "1";
                break;
            case "check_nopin":
                answer = noPin ? employee[CODE] : "0";
                break;
            case "check_pin":
                answer = owner && employee[PIN].equals(form.get("pin")) ? employee[CODE] : "0";
                break;
            case "update_pin":
                if (owner && employee[PIN].equals(form.get("current_pin"))) {
                    employee[PIN] = form.get("new_pin");
                    answer = "PIN berhasil diubah";
                } else {
                    answer = "PIN saat ini salah";
                }
                break;
            case "send":
                answer = send(employee, form);
                break;
            case "eslip":
                answer = owner && employee[PIN].equals(form.get("pin"))
                        ? "<html><body><h3>Slip Gaji " + employee[EMAIL] + "</h3><p>" + employee[SLIP] + "</p></body></html>"
                        : "<html><body><p>PIN Salah</p></body></html>";
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** welcome sends cust_id x 8 x year and emp_id x 7 x year. */
    static String updateToken(Map<String, String> form) {
        long year = Calendar.getInstance().get(Calendar.YEAR);
        for (String[] employee : employees.values()) {
            if (String.valueOf(Long.parseLong(employee[CUST_ID]) * 8 * year).equals(form.get("cust_id"))
                    && String.valueOf(Long.parseLong(employee[EMP_ID]) * 7 * year).equals(form.get("emp_id"))) {
                tokens.put(employee[IDCARD], form.get("emp_token"));
                return "1";
            }
        }
        return "0";
    }

    static String send(String[] employee, Map<String, String> form) {
        if (employee == null) {
            return "Kartu tidak dikenal";
        }
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        String attendance = employee[IDCARD] + " " + form.get("param") + " " + time
                + (form.containsKey("photo") ? " with photo" : " cust_id " + form.get("cust_id"));
        attendances.add(attendance);
        System.out.println("Attendance: " + attendance);
        return "Absen tercatat pukul " + time;
    }
}

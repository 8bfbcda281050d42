// Stand-in for the two outside services the connector talks to over HTTP: the remote message
// tracker (messageTrackerAddress, used by RemoteMessageTracker) and the trading-partner (TPM)
// service (tpmServiceAddress, used by TpmService). It keeps transmissions in memory, merges the
// fields of an update into the stored record, answers criteria queries with the matching records,
// and serves the As2Specs it was started with. Tests start it in-process on a free port.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class TrackerTpmServer
{

    private static final String TRANSMISSION_PATH = "/as2Transmissions/as2Transmission/";

    private final ObjectMapper mapper = new ObjectMapper();
    private final List<ObjectNode> transmissions = new ArrayList<ObjectNode>();
    private final JsonNode specs;
    private final HttpServer server;

    /**
     * specs: a JSON object of As2Specs by id.
     */
    public TrackerTpmServer(int port, String specs) throws IOException
    {
        this.specs = mapper.readTree(specs);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/as2Transmissions", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                handleTransmissions(exchange);
            }
        });
        server.createContext("/as2Specs/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                JsonNode spec = TrackerTpmServer.this.specs.get(exchange.getRequestURI().getPath().substring("/as2Specs/".length()));
                reply(exchange, spec == null ? 404 : 200, spec == null ? "" : mapper.writeValueAsString(spec));
            }
        });
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    /**
     * The stored records, mdnContent as the JSON string that the tracker returns.
     */
    public synchronized List<ObjectNode> getTransmissions()
    {
        return new ArrayList<ObjectNode>(transmissions);
    }

    private synchronized void handleTransmissions(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("POST") && path.equals("/as2Transmissions"))
        {
            transmissions.add(readRecord(exchange));
            reply(exchange, 201, "");
        }
        else if (method.equals("PUT") && path.startsWith(TRANSMISSION_PATH))
        {
            List<ObjectNode> matches = find("as2MessageId", path.substring(TRANSMISSION_PATH.length()));
            if (matches.isEmpty())
            {
                reply(exchange, 404, "");
                return;
            }
            matches.get(0).putAll(readRecord(exchange));
            reply(exchange, 200, "");
        }
        else if (method.equals("GET") && path.equals("/as2Transmissions"))
        {
            JsonNode criteria = mapper.readTree(queryParameter(exchange, "criteria"));
            if (!criteria.get("operator").getTextValue().equals("EQUALS"))
            {
                reply(exchange, 400, "Unsupported operator");
                return;
            }
            List<ObjectNode> matches = find(criteria.get("field").getTextValue(), criteria.get("value").getTextValue());
            ObjectNode answer = mapper.createObjectNode();
            answer.put("count", matches.size());
            ArrayNode page = answer.putArray("as2Transmissions");
            String count = queryParameter(exchange, "count");
            page.addAll(new ArrayList<JsonNode>(matches.subList(0, count == null ? matches.size() : Math.min(matches.size(), Integer.parseInt(count)))));
            reply(exchange, 200, mapper.writeValueAsString(answer));
        }
        else
        {
            reply(exchange, 405, "");
        }
    }

    /**
     * The record in the request body; an mdnContent object is kept as the escaped JSON string
     * that the tracker's clients read.
     */
    private ObjectNode readRecord(HttpExchange exchange) throws IOException
    {
        ObjectNode record = (ObjectNode) mapper.readTree(exchange.getRequestBody());
        JsonNode mdnContent = record.get("mdnContent");
        if (mdnContent != null && mdnContent.isObject())
        {
            record.put("mdnContent", StringEscapeUtils.escapeJava(mapper.writeValueAsString(mdnContent)));
        }
        return record;
    }

    private List<ObjectNode> find(String field, String value)
    {
        List<ObjectNode> matches = new ArrayList<ObjectNode>();
        for (ObjectNode transmission : transmissions)
        {
            if (transmission.has(field) && transmission.get(field).asText().equals(value))
            {
                matches.add(transmission);
            }
        }
        return matches;
    }

    private static String queryParameter(HttpExchange exchange, String name) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&"))
        {
            if (parameter.startsWith(name + "="))
            {
                return URLDecoder.decode(parameter.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}

// Stand-in for the forecast web service that tempMeter.URL names, which can't be reached here.
// It answers GET /weatherapi/locationforecast/1.9/?lat=..;lon=..[;msl=..] on 127.0.0.1:80 with
// the forecast of the nearest place in places.csv, its temperature moved by 6.5 C per 1000 m
// between the place's altitude and msl. Run from the project's root:
//   java stubs/weather/WeatherServer.java [places file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers from rows of a local places file instead of a forecast model. The row nearest the asked
 * point by great-circle distance supplies a temperature, moved by 6.5 °C per 1000 m when msl is
 * given, and a weather symbol. Unlike the public service, which returns a series of forecast
 * times, this gives a single time element.
 */
public class WeatherServer {
	private static final String[] SYMBOLS = { "", "Sun", "LightCloud", "PartlyCloud", "Cloud",
			"LightRainSun", "LightRainThunderSun", "SleetSun", "SnowSun", "LightRain", "Rain",
			"RainThunder", "Sleet", "Snow", "SnowThunder", "Fog" };

	public static void main(String[] args) throws IOException {
		List<String[]> places = Files.readAllLines(
				Path.of(args.length > 0 ? args[0] : "stubs/weather/places.csv")).stream()
				.filter(line -> !line.isBlank() && !line.startsWith("#"))
				.map(line -> line.split(",")).toList();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/weatherapi/locationforecast/1.9/", exchange -> answer(exchange, places));
		server.start();
		System.out.println("Forecast stand-in listening on 127.0.0.1:80");
	}

	private static void answer(HttpExchange exchange, List<String[]> places) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("[;&]")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		double lat, lon;
		Double msl;
		try {
			lat = Double.parseDouble(query.get("lat"));
			lon = Double.parseDouble(query.get("lon"));
			if (!Double.isFinite(lat + lon)) {
				throw new NumberFormatException();
			}
			msl = query.containsKey("msl") ? Double.valueOf(query.get("msl")) : null;
		} catch (NullPointerException | NumberFormatException e) {
			send(exchange, 400, "lat and lon must be numbers\n");
			return;
		}
		String[] nearest = null;
		double best = Double.MAX_VALUE;
		for (String[] place : places) {
			double d = distance(lat, lon, Double.parseDouble(place[1]), Double.parseDouble(place[2]));
			if (d < best) {
				best = d;
				nearest = place;
			}
		}
		double altitude = Double.parseDouble(nearest[3]);
		double temperature = Double.parseDouble(nearest[4]);
		if (msl != null) {
			temperature -= 6.5 * (msl - altitude) / 1000;
			altitude = msl;
		}
		int symbol = Integer.parseInt(nearest[5]);
		send(exchange, 200, String.format(Locale.ROOT,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weatherdata>\n <product class=\"pointData\">\n"
				+ "  <time datatype=\"forecast\">\n"
				+ "   <location altitude=\"%.0f\" latitude=\"%s\" longitude=\"%s\">\n"
				+ "    <temperature id=\"TTT\" unit=\"celsius\" value=\"%.1f\"/>\n"
				+ "    <symbol id=\"%s\" number=\"%d\"/>\n"
				+ "   </location>\n  </time>\n </product>\n</weatherdata>\n",
				altitude, query.get("lat"), query.get("lon"), temperature,
				symbol < SYMBOLS.length ? SYMBOLS[symbol] : "Symbol" + symbol, symbol));
	}

	/** Great-circle distance in radians. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * Math.asin(Math.sqrt(a));
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				status == 200 ? "application/xml; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

/*
 * Stand-in server, not the shop's own: the shop's outside HTTP services can't be had here, so this
 * small server does their work from its own data file (stubs/catalogue.txt, or another given).
 * It stands in for the catalogue (metainfo.ashx on catalogue.example and metainfo.example), the
 * covers, prelisten fragments and prices (moreproxy.example) and the downloads
 * (downloads.example). The app's URLs stay as they are: the JVM's http.proxyHost and
 * http.proxyPort, set to 127.0.0.1 and this server's port, bring their requests here.
 *
 *   java stubs/CatalogueServer.java PORT [DATA FILE]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class CatalogueServer
{
	/** Samples a second of the 8-bit mono sound that fragments and track files are made of. */
	static final int RATE = 8000;
	static final int FRAGMENT_SECONDS = 3;
	static final int COVER_SIZE = 100;

	record Artist(int id, String name) {}
	record Album(int id, String name, String genre, Artist artist) {}
	record Track(int id, String name, Album album, int duration, int price)
	{
		/** A track file holds one byte a sample, so its size follows from its duration. */
		int size()
		{
			return duration * RATE;
		}
	}

	/** By id, in the data file's order. */
	private final Map<Integer, Artist> artists = new LinkedHashMap<>();
	private final Map<Integer, Album> albums = new LinkedHashMap<>();
	private final Map<Integer, Track> tracks = new LinkedHashMap<>();
	private String smsNumber = "";
	private final HttpServer server;

	/** When 0 or more, the next download breaks off after that many bytes, as a lost line does. */
	public volatile int breakNextDownloadAfter = -1;
	/** The breaking download waits for this after its last bytes; a test may hold it there. */
	public volatile CountDownLatch goOn = new CountDownLatch(0);
	/** Covers wait for this before they are made; a test may hold them back. */
	public volatile CountDownLatch coversGoOn = new CountDownLatch(0);
	/** When false, track files come in chunks, without Content-Length. */
	public volatile boolean sendLength = true;
	/** The Content-Disposition of track files, the track's id in place of %d. */
	public volatile String disposition = "attachment; filename=%d.mp3";

	public CatalogueServer(int port, Path data) throws IOException
	{
		load(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/metainfo.ashx", exchange -> answer(exchange, this::metainfo));
		server.createContext("/info.ashx", exchange -> answer(exchange, this::price));
		server.createContext("/sfc-fisher/index.html", exchange -> answer(exchange, this::download));
		server.setExecutor(Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task);
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/catalogue.txt");
		CatalogueServer server = new CatalogueServer(Integer.parseInt(args[0]), data);
		System.out.println("Serving " + data + " on 127.0.0.1:" + server.port());
	}

	private void load(Path data) throws IOException
	{
		for(String line : Files.readAllLines(data, StandardCharsets.UTF_8))
		{
			String[] f = line.split("\\|");
			if(line.isBlank() || line.startsWith("#"))
				continue;
			switch(f[0])
			{
			case "sms":
				smsNumber = f[1];
				break;
			case "artist":
				Artist artist = new Artist(Integer.parseInt(f[1]), f[2]);
				artists.put(artist.id(), artist);
				break;
			case "album":
				Album album = new Album(Integer.parseInt(f[1]), f[2], f[3], artists.get(Integer.parseInt(f[4])));
				albums.put(album.id(), album);
				break;
			case "track":
				Track track = new Track(Integer.parseInt(f[1]), f[2], albums.get(Integer.parseInt(f[3])),
						Integer.parseInt(f[4]), Integer.parseInt(f[5]));
				tracks.put(track.id(), track);
				break;
			default:
				throw new IOException("unknown record: " + line);
			}
		}
	}

	interface Handler
	{
		void handle(HttpExchange exchange, Map<String, String> query) throws IOException;
	}

	/** Runs a handler on the decoded query; a query it can't read gets 400. */
	private static void answer(HttpExchange exchange, Handler handler) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for(String pair : raw == null ? new String[0] : raw.split("&"))
		{
			int eq = pair.indexOf('=');
			if(eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		try
		{
			handler.handle(exchange, query);
		}
		catch(RuntimeException ex)
		{
			send(exchange, 400, ex.toString().getBytes(StandardCharsets.UTF_8));
		}
		exchange.close();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
	}

	private static void notFound(HttpExchange exchange) throws IOException
	{
		send(exchange, 404, new byte[0]);
	}

	private static boolean matches(String name, String search)
	{
		return search == null || name.toUpperCase(Locale.ROOT).contains(search);
	}

	private static boolean sameId(int id, String wanted)
	{
		return wanted == null || id == Integer.parseInt(wanted);
	}

	private void metainfo(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		String type = query.getOrDefault("type", "");
		Message message;
		switch(type)
		{
		case "artist":
			message = new Message(1);
			for(Artist artist : artists.values())
				if(matches(artist.name(), query.get("artist")))
					message.add(artist);
			break;
		case "album":
			message = new Message(3);
			for(Album album : albums.values())
				if(matches(album.name(), query.get("album")))
					message.add(album);
			break;
		case "track":
			message = new Message(4);
			for(Track track : tracks.values())
				if(matches(track.name(), query.get("track"))
						&& sameId(track.album().artist().id(), query.get("artist"))
						&& sameId(track.album().id(), query.get("album")))
					message.add(track);
			break;
		case "cover":
			cover(exchange, query);
			return;
		case "prelisten":
			prelisten(exchange, query);
			return;
		default:
			throw new IllegalArgumentException("unknown type " + type);
		}
		int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(Integer.MAX_VALUE)));
		send(exchange, 200, message.window(offset, limit));
	}

	/** The album's cover: a PNG square in a colour of the album's own. */
	private void cover(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		await(coversGoOn);
		Album album = query.containsKey("track") ? trackAlbum(query.get("track"))
				: albums.get(Integer.parseInt(query.getOrDefault("album", "-1")));
		if(album == null)
		{
			notFound(exchange);
			return;
		}
		BufferedImage image = new BufferedImage(COVER_SIZE, COVER_SIZE, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((album.id() * 0.618f) % 1f, 0.6f, 0.8f);
		for(int y = 0; y < COVER_SIZE; ++y)
			for(int x = 0; x < COVER_SIZE; ++x)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, png.toByteArray());
	}

	private Album trackAlbum(String id)
	{
		Track track = tracks.get(Integer.parseInt(id));
		return track == null ? null : track.album();
	}

	/** The first seconds of the track, as a WAV file. */
	private void prelisten(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		Track track = tracks.get(Integer.parseInt(query.getOrDefault("track", "-1")));
		if(track == null)
		{
			notFound(exchange);
			return;
		}
		byte[] sound = sound(track, FRAGMENT_SECONDS * RATE);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		writeInt(wav, 36 + sound.length, 4);
		wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		writeInt(wav, 16, 4);
		writeInt(wav, 1, 2); // PCM
		writeInt(wav, 1, 2); // mono
		writeInt(wav, RATE, 4);
		writeInt(wav, RATE, 4); // bytes a second
		writeInt(wav, 1, 2); // bytes a sample
		writeInt(wav, 8, 2); // bits a sample
		wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		writeInt(wav, sound.length, 4);
		wav.writeBytes(sound);
		send(exchange, 200, wav.toByteArray());
	}

	/** The track's tune: a tone of its own pitch, as unsigned 8-bit samples. */
	static byte[] sound(Track track, int samples)
	{
		byte[] sound = new byte[samples];
		double pitch = 220 + 20 * (track.id() % 20);
		for(int i = 0; i < samples; ++i)
			sound[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * pitch * i / RATE));
		return sound;
	}

	/** NUMBER|PRICE| with the price in hundredths, or "free". */
	private void price(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		Track track = tracks.get(Integer.parseInt(query.getOrDefault("price", "-1")));
		if(track == null)
		{
			notFound(exchange);
			return;
		}
		String answer = smsNumber + "|" + (track.price() == 0 ? "free" : String.valueOf(track.price())) + "|";
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
	}

	/** The track file named in id=TRACKID_KEY. */
	private void download(HttpExchange exchange, Map<String, String> query) throws IOException
	{
		String id = query.getOrDefault("id", "");
		Track track = tracks.get(Integer.parseInt(id.substring(0, id.indexOf('_'))));
		if(track == null)
		{
			notFound(exchange);
			return;
		}
		byte[] file = sound(track, track.size());
		exchange.getResponseHeaders().add("Content-Disposition", String.format(disposition, track.id()));
		exchange.sendResponseHeaders(200, sendLength ? file.length : 0);
		OutputStream body = exchange.getResponseBody();
		int end = breakNextDownloadAfter;
		breakNextDownloadAfter = -1;
		if(end < 0)
		{
			body.write(file);
			return;
		}
		body.write(file, 0, end);
		body.flush();
		await(goOn);
		// Thrown out of the handler, it has the server close the connection.
		throw new IOException("the download breaks off after " + end + " bytes, as was asked");
	}

	/** Waits until a test lets the latch go. */
	private static void await(CountDownLatch latch)
	{
		try
		{
			latch.await();
		}
		catch(InterruptedException ex)
		{
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int bytes)
	{
		for(int i = 0; i < bytes; ++i)
			out.write(value >> (8 * i));
	}

	/**
	 * A catalogue message as the app's Parser reads it: a 4-byte little-endian length counting
	 * the 5 header bytes, one type byte, then the records; a string is one length byte and UTF-8.
	 */
	private class Message
	{
		private final int type;
		private final List<byte[]> records = new ArrayList<>();

		Message(int type)
		{
			this.type = type;
		}

		void add(Artist artist)
		{
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			writeString(r, artist.name());
			writeInt(r, artist.id(), 4);
			records.add(r.toByteArray());
		}

		void add(Album album)
		{
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			writeString(r, album.name());
			writeInt(r, (int) tracks.values().stream().filter(t -> t.album() == album).count(), 2);
			writeString(r, album.genre());
			writeString(r, album.artist().name());
			writeInt(r, album.id(), 4);
			records.add(r.toByteArray());
		}

		void add(Track track)
		{
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			writeString(r, track.name());
			writeString(r, track.album().artist().name());
			writeString(r, track.album().name());
			writeInt(r, track.duration(), 2);
			writeInt(r, track.size(), 4);
			writeInt(r, track.id(), 4);
			writeInt(r, track.price(), 4);
			writeString(r, track.album().genre());
			writeInt(r, track.album().artist().id(), 4);
			writeInt(r, track.album().id(), 4);
			records.add(r.toByteArray());
		}

		byte[] window(int offset, int limit)
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for(int i = offset; i < records.size() && i - offset < limit; ++i)
				body.writeBytes(records.get(i));
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			writeInt(message, 5 + body.size(), 4);
			message.write(type);
			message.writeBytes(body.toByteArray());
			return message.toByteArray();
		}

		private void writeString(ByteArrayOutputStream out, String text)
		{
			byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
			int length = Math.min(utf8.length, 255);
			out.write(length);
			out.write(utf8, 0, length);
		}
	}
}

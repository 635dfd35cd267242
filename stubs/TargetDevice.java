// Stand-in for the KVM device, which can't be had here: not the device, only a plain target that
// lets the viewer run. Run: java stubs/TargetDevice.java [port]  (default 5900)
// It listens on 127.0.0.1, serves each connection on a thread of its own, prints every line it
// gets with the connection's number, keeps plain state and answers requests from that state.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TargetDevice {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5900;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("Stand-in target device (not a KVM device) listening on 127.0.0.1:" + port);
		for (int number = 1;; number++) {
			Socket socket = server.accept();
			int connection = number;
			new Thread(() -> serve(socket, connection)).start();
		}
	}

	private static void serve(Socket socket, int connection) {
		String power = "on", mouse = "automatic", name = "target", audio = "stopped";
		int width = 1024, height = 768;
		System.out.println("[" + connection + "] connected");
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				System.out.println("[" + connection + "] " + line);
				String[] words = line.split(" ", 3);
				String arg = words.length > 1 ? words[1] : "";
				String rest = line.substring(Math.min(line.length(), words[0].length() + arg.length() + 2));
				switch (words[0]) {
				case "power":
					power = arg.equals("cycle") ? "on" : arg;
					break;
				case "mouse":
					mouse = arg;
					break;
				case "video":
					if (arg.equals("autosense")) {
						out.println(width + " " + height);
					}
					break;
				case "switch":
					name = line.substring("switch ".length());
					out.println("ok");
					break;
				case "audio":
					// A target that is powered off plays no audio.
					boolean started = arg.equals("start") && power.equals("on");
					audio = started ? rest : "stopped";
					out.println(started || arg.equals("stop") ? "ok" : "failed");
					break;
				case "info":
					out.println(arg.equals("video") ? "Resolution " + width + "x" + height + ", power " + power
							: arg.equals("usb") ? "USB keyboard and mouse, mouse mode " + mouse
							: "Target " + name + ", audio " + audio);
					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			System.out.println("[" + connection + "] " + e.getMessage());
		}
		System.out.println("[" + connection + "] closed");
	}
}

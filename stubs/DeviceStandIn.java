/*
 * Stand-in for the diagnostic devices on the Wi-Fi network (not part of the app): answers UDP port
 * 777 as a device does. Run it with `java stubs/DeviceStandIn.java ADDRESS MODEL SERIAL ...`, one
 * triple per device, inside the network that stubs/wifi-network.sh makes.
 * A search request ('S',4,4,xor), broadcast or sent to a device, gets a 12-byte reply from each
 * device: its model in byte 3, its serial as a big-endian int in bytes 5..8, an XOR in byte 11.
 * A locate request ('S',4,22,xor) gets a reply, and the device prints that it vibrates.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DeviceStandIn {
    static final int PORT = 777;

    record Device(DatagramSocket socket, int model, int serial) {
        void answer(DatagramPacket request) throws Exception {
            byte[] data = request.getData();
            if (request.getLength() != 4 || data[0] != 'S' || data[1] != 4 || (data[0] ^ data[1] ^ data[2]) != data[3]) {
                return;
            }
            byte[] reply;
            if (data[2] == 4) {
                reply = ByteBuffer.allocate(12).put((byte) 'S').put((byte) 12).put((byte) 4).put((byte) model)
                        .put((byte) 0).putInt(serial).array();
            } else if (data[2] == 22) {
                reply = new byte[] {'S', 4, 22, 0};
                System.out.println("Device GS" + model + " " + serial + " at "
                        + socket.getLocalAddress().getHostAddress() + " vibrates");
            } else {
                return;
            }
            for (int i = 0; i < reply.length - 1; i++) {
                reply[reply.length - 1] ^= reply[i];
            }
            socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
        }
    }

    public static void main(String[] args) throws Exception {
        List<Device> devices = new ArrayList<>();
        for (int i = 0; i + 2 < args.length; i += 3) {
            Device device = new Device(bind(args[i]), Integer.parseInt(args[i + 1]), Integer.parseInt(args[i + 2]));
            devices.add(device);
            // Requests sent to the device's own address reach its own socket.
            listen(device.socket(), List.of(device));
        }
        // Broadcasts reach only a socket bound to the wildcard address; every device answers them.
        listen(bind("0.0.0.0"), devices);
        System.out.println("Stand-in devices ready on port " + PORT);
    }

    static DatagramSocket bind(String address) throws Exception {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, PORT));
        return socket;
    }

    static void listen(DatagramSocket socket, List<Device> devices) {
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket request = new DatagramPacket(new byte[64], 64);
                    socket.receive(request);
                    for (Device device : devices) {
                        device.answer(request);
                    }
                }
            } catch (Exception e) {
                System.out.println("Stand-in device stopped: " + e);
            }
        }).start();
    }
}

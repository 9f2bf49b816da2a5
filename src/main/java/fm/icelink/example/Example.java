/*
 * Runs two peers in one process to show how the media, conference and pub/sub pieces fit together.
 * Each Peer builds a LocalMediaStream from its own tone and frame sources and wraps it in the
 * video, audio and data streams of one Conference. Its link-up and link-down handlers record the
 * link and release two latches. main registers the codecs and joins both peers, then waits on the
 * up latches before pushing frames, tone and chat text. Finally one peer leaves, and main waits on
 * the down latches before exiting.
 */
package fm.icelink.example;

import fm.EmptyFunction;
import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.BaseLinkArgs;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.websync.ClientExtensions;
import fm.icelink.websync.JoinConferenceArgs;
import fm.icelink.websync.LeaveConferenceArgs;
import fm.icelink.webrtc.AudioBuffer;
import fm.icelink.webrtc.AudioCaptureInitializeArgs;
import fm.icelink.webrtc.AudioCaptureProvider;
import fm.icelink.webrtc.AudioCodec;
import fm.icelink.webrtc.AudioRenderInitializeArgs;
import fm.icelink.webrtc.AudioRenderProvider;
import fm.icelink.webrtc.AudioStream;
import fm.icelink.webrtc.CreateVideoRenderProviderArgs;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.PanelVideoRenderProvider;
import fm.icelink.webrtc.ReliableDataChannel;
import fm.icelink.webrtc.ReliableDataReceiveArgs;
import fm.icelink.webrtc.ReliableDataStream;
import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoCaptureInitializeArgs;
import fm.icelink.webrtc.VideoCaptureProvider;
import fm.icelink.webrtc.VideoPlane;
import fm.icelink.webrtc.VideoRenderInitializeArgs;
import fm.icelink.webrtc.VideoRenderProvider;
import fm.icelink.webrtc.VideoStream;
import fm.websync.Client;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

/**
 * Two peers in one JVM join the conference channel "/example" over the in-memory pub/sub client,
 * link, and send each other JPEG video from a frame source of their own, a tone as PCM in bypass
 * mode, and text on a data channel; then one leaves. Each side prints what it receives, and with a
 * display shows the other's video in a window. Arguments, for a TURN server: host:port username
 * password realm; without them only host candidates are used.
 */
public class Example
{
    /**
     * 16-bit PCM, one packet a buffer: the example's own codec, registered as a caller would.
     */
    static class PcmCodec extends AudioCodec
    {
        /**
         * RTP timestamp of the last packet, counted in samples; it keeps growing across calls on
         * this instance.
         */
        private long _timestamp;

        /**
         * Encoding returns the buffer's bytes unchanged as a single frame, and decoding wraps them
         * back, so the audio stays raw 16-bit PCM end to end.
         */
        protected byte[][] encodeInternal(AudioBuffer buffer) { return new byte[][] { buffer.getData() }; }
        protected AudioBuffer decodeInternal(byte[] frame) { return new AudioBuffer(frame); }
        public byte[] depacketize(RTPPacket packet) { return packet.getPayload(); }

        public RTPPacket[] packetize(byte[] frame)
        {
            RTPPacket packet = new RTPPacket(frame);
            // Adds the frame's sample count before setting it, since 16-bit mono has two bytes a
            // sample: an 800-sample buffer is 1600 bytes, so the first packet gets 800 and the
            // next 1600.
            packet.setTimestamp(_timestamp += frame.length / 2);
            return new RTPPacket[] { packet };
        }
    }

    /**
     * A 160x120 picture in the peer's colour, brighter each frame.
     */
    static class FrameSource extends VideoCaptureProvider
    {
        private final int _colour;

        FrameSource(int colour) { _colour = colour; }
        public String getLabel() { return "frames"; }
        public String[] getDeviceNames() { return new String[] { "frames" }; }
        public Object getPreviewControl() { return null; }
        public int getFrontDeviceNumber() { return 0; }
        public int getRearDeviceNumber() { return 0; }
        public void initialize(VideoCaptureInitializeArgs args) { }
        public void destroy() { }
        public boolean start() { return true; }
        public void stop() { }

        void send(int frame)
        {
            // Three bytes a pixel, 57600 bytes in all.
            byte[] rgb = new byte[160 * 120 * 3];
            for (int p = 0; p < rgb.length; p++)
            {
                // p % 3 picks the channel: 0 shifts by 16 for red, 1 by 8 for green and 2 by 0 for
                // blue. The byte is then scaled by (frame + 5) / 10 in integer steps, so alice's
                // red 0xE0 (224) becomes 112 at frame 0 and 201 at frame 4.
                rgb[p] = (byte)(((_colour >> (16 - 8 * (p % 3))) & 0xFF) * (frame + 5) / 10);
            }
            // 160 * 3 is the byte width of one row; raiseFrame hands the buffer to the provider's
            // listeners.
            raiseFrame(new VideoBuffer(160, 120, new VideoPlane(rgb, 160 * 3, 0, rgb.length)));
        }
    }

    /**
     * A 440 Hz tone, 100 ms at a time.
     */
    static class ToneSource extends AudioCaptureProvider
    {
        public String getLabel() { return "tone"; }
        public String[] getDeviceNames() { return new String[] { "tone" }; }
        public void initialize(AudioCaptureInitializeArgs args) { }
        public void destroy() { }
        public boolean start() { return true; }
        public void stop() { }

        void send()
        {
            // 800 samples at the 8000 Hz rate that main registers for PCM make 100 ms.
            short[] samples = new short[800];
            for (int i = 0; i < samples.length; i++)
            {
                // Sample i falls at time i / 8000 s; an amplitude of 8000 stays well inside the
                // 16-bit range.
                samples[i] = (short)(8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            }
            raiseFrame(new AudioBuffer(AudioBuffer.binaryFromShorts(samples)));
        }
    }

    /**
     * Everything one side of the call owns: its pub/sub client, sources, chat channel and
     * conference, and the latches main waits on.
     */
    static class Peer
    {
        final String _name;
        final Client _client = new Client();
        final FrameSource _frames;
        final ToneSource _tone = new ToneSource();
        final ReliableDataChannel _chat = new ReliableDataChannel("chat");
        final Conference _conference;
        /**
         * _up is released in the link-up handler and _down in the link-down handler. Each counts
         * from 1, so the first event of its kind releases it and later ones change nothing.
         */
        final CountDownLatch _up = new CountDownLatch(1), _down = new CountDownLatch(1);
        /**
         * Written by the link-up handler and read by main when sending chat; volatile makes the
         * handler's write visible to the main thread.
         */
        volatile Link _link;
        /**
         * Guarded by this Peer's lock through the synchronized received method.
         */
        int _videoFrames;

        Peer(final String name, int colour, String[] turn)
        {
            _name = name;
            _frames = new FrameSource(colour);
            LocalMediaStream media = new LocalMediaStream(_tone, _frames);
            media.setCreateVideoRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>()
            {
                public VideoRenderProvider invoke(CreateVideoRenderProviderArgs args)
                {
                    // Without a display the provider only counts frames; with one, the panel
                    // provider draws them and the override still counts them.
                    return GraphicsEnvironment.isHeadless() ? new VideoRenderProvider()
                    {
                        public void initialize(VideoRenderInitializeArgs args) { }
                        public void render(VideoBuffer frame) { received(frame); }
                        public void destroy() { }
                        public Object getControl() { return null; }
                    } : new PanelVideoRenderProvider()
                    {
                        @Override
                        public void initialize(VideoRenderInitializeArgs args)
                        {
                            super.initialize(args);
                            // show runs later on the AWT event thread, where Swing components are
                            // meant to be built and shown.
                            java.awt.EventQueue.invokeLater(() -> show((java.awt.Component)getControl()));
                        }

                        @Override
                        public void render(VideoBuffer frame)
                        {
                            super.render(frame);
                            received(frame);
                        }
                    };
                }
            });
            media.setCreateAudioRenderProvider(new SingleFunction<CreateVideoRenderProviderArgs, AudioRenderProvider>()
            {
                public AudioRenderProvider invoke(CreateVideoRenderProviderArgs args)
                {
                    return new AudioRenderProvider()
                    {
                        public void initialize(AudioRenderInitializeArgs args) { }
                        public void destroy() { }
                        // getLength is in bytes and is halved to samples for 16-bit audio, so a
                        // 1600-byte buffer prints 800.
                        public void render(AudioBuffer buffer) { System.out.println(_name + " heard " + buffer.getLength() / 2 + " samples of audio"); }
                    };
                }
            });
            _chat.setOnReceive(new SingleAction<ReliableDataReceiveArgs>()
            {
                public void invoke(ReliableDataReceiveArgs args)
                {
                    System.out.println(_name + " read \"" + args.getData() + "\" on " + args.getChannel().getLabel());
                }
            });
            // The audio stream passes true for allowBypassCodec, which AudioStream also takes as
            // its starting bypass setting; the video stream passes false.
            _conference = new Conference(new Stream[] { new VideoStream(media, false), new AudioStream(media, true), new ReliableDataStream(_chat) });
            // Offers only the loopback address, since both peers run in this JVM.
            _conference.setLocalAddresses(new String[] { "127.0.0.1" });
            if (turn.length >= 4)
            {
                // The command line gives host:port, username, password, realm; the call receives
                // them in the order host, username, realm, password, each as a one-element array.
                _conference.setServers(new String[] { turn[0] }, new String[] { turn[1] }, new String[] { turn[3] }, new String[] { turn[2] });
            }
            // The link is stored before _up is counted down, so main finds it set once its wait
            // returns.
            _conference.addOnLinkUp(new SingleAction<BaseLinkArgs>() { public void invoke(BaseLinkArgs args) { _link = args.getLink(); System.out.println(_name + " linked"); _up.countDown(); } });
            _conference.addOnLinkDown(new SingleAction<BaseLinkArgs>() { public void invoke(BaseLinkArgs args) { System.out.println(_name + " saw the link go down"); _down.countDown(); } });
        }

        /**
         * synchronized so the counter's read, increment and write are not interleaved if render is
         * called from several threads.
         */
        synchronized void received(VideoBuffer frame)
        {
            System.out.println(_name + " saw video frame " + ++_videoFrames + ", " + frame.getWidth() + "x" + frame.getHeight());
        }

        void show(java.awt.Component panel)
        {
            JFrame window = new JFrame(_name + " sees");
            window.add(panel);
            window.setSize(320, 280);
            // Windows are 320 wide, so bob's at x = 330 sits beside alice's with a 10-pixel gap.
            window.setLocation(_name.equals("alice") ? 0 : 330, 0);
            window.setVisible(true);
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Limits library logging to errors so the peers' own prints stand out.
        fm.Log.setLevel(fm.Log.ERROR);
        VideoStream.registerJpegCodec();
        // Codecs must be registered before the peers are built, because AudioStream's constructor
        // reads the registry once and a later registration would not be offered by these streams.
        // This one has the key PCM/8000/1 and is not preferred.
        AudioStream.registerCodec("PCM", 8000, 1, new EmptyFunction<AudioCodec>() { public AudioCodec invoke() { return new PcmCodec(); } });
        // Distinct colours make each side's video recognisable: reddish for alice, bluish for bob.
        Peer alice = new Peer("alice", 0xE04030, args), bob = new Peer("bob", 0x3060E0, args);
        for (Peer peer : new Peer[] { alice, bob })
        {
            ClientExtensions.joinConference(peer._client, new JoinConferenceArgs("/example", peer._conference));
        }
        // || short-circuits, so if alice times out bob is not awaited; each wait allows 30
        // seconds.
        if (!alice._up.await(30, TimeUnit.SECONDS) || !bob._up.await(30, TimeUnit.SECONDS))
        {
            throw new IllegalStateException("The peers did not link.");
        }
        // Five rounds 200 ms apart; frame runs from 0 to 4, so the pictures brighten from half to
        // nine tenths.
        for (int frame = 0; frame < 5; frame++)
        {
            for (Peer peer : new Peer[] { alice, bob })
            {
                peer._frames.send(frame);
                peer._tone.send();
            }
            Thread.sleep(200);
        }
        // _link is set by now because both _up latches were released before the loop above.
        alice._chat.sendData(alice._link, "hello bob");
        bob._chat.sendData(bob._link, "hello alice");
        // Gives the chat and the last media time to arrive, and longer with a display so the
        // windows can be seen.
        Thread.sleep(GraphicsEnvironment.isHeadless() ? 500 : 3000);
        ClientExtensions.leaveConference(bob._client, new LeaveConferenceArgs(bob._conference));
        // The wait results are ignored: a missing link-down only delays exit, by up to 10 seconds
        // for each peer.
        alice._down.await(10, TimeUnit.SECONDS);
        bob._down.await(10, TimeUnit.SECONDS);
        // Ends the JVM even if windows or other non-daemon threads are still running.
        System.exit(0);
    }
}

/*
 * Keeps one long-lived TCP status channel open and feeds framed messages from the server to
 * UtilsMsg.status. Under _lock, putRequest starts a new TcpThread only when the session key from
 * UtilsField.ssk has changed, no thread exists, or nothing has been heard for over 10 s. Each
 * thread takes a copy of the key and a sequence number and keeps looping only while both still
 * match the outer _ssk and _seq. A newer thread or close() therefore makes the old one stop at its
 * next check. The thread connects with address fallback, sends a hex header plus the request once,
 * then polls the socket every 500 ms. onMessage parses '$' frames and '^' keep-alives from what
 * arrives.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

// tcp链接
public class ConnTcpStatus {
    private CmdRequest _req;
    private Timer _timer;
    private int _flag;
    private long _wtime;
    private IAction.Delegate _call;
    private TcpThread _conn;
    private String _ssk = "";
    private Lock _lock = new ReentrantLock();
    private long _tloop = 0;
    /**
     * Time in milliseconds of the last connect attempt, keep-alive or complete frame. It is
     * static, so every instance reads and writes the same value, and it drives both reconnect
     * decisions and checkConnect.
     */
    private static long _trecv;
    /**
     * Starts at a random value in 0..7999: Math.random()*100000 lies below 100000 and % 8000 folds
     * it into that range.
     */
    private long _seq = (long)(Math.random() * 100000 % 8000);

    public static long trecv() {
        return _trecv;
    }

    /**
     * Returns false once more than 10 s have passed since _trecv. Otherwise it returns true only
     * while the current thread holds a socket object, without checking that the socket is still
     * open.
     */
    public boolean checkConnect() {
        if (System.currentTimeMillis() - _trecv > 10 * 1000) {
            return false;
        }

        if (_conn != null) {
            return _conn.isConnect();
        }

        return false;
    }

    public void Execute() {

    }

    public int putRequest(final CmdRequest req) {
        long ctime = System.currentTimeMillis();
        _lock.lock();
        // Example: if the last frame arrived 12 s ago, 12000 > 10000 and the channel is rebuilt
        // even with an unchanged key. A call within 10 s of the last activity, with the same key
        // and a live thread, does nothing.
        Boolean reconn = !UtilsField.ssk().equals(_ssk) || _conn == null || ctime - _trecv > 10 * 1000;
        if (reconn) {
            if (_conn != null) {
                _conn.close();
                _conn = null;
            }

            _ssk = UtilsField.ssk();
            // Bumping _seq before creating the thread makes any older thread's loop condition
            // false, since each thread compares its own _lseq with _seq.
            _seq ++;
            _conn = new TcpThread(_ssk, req, _seq);
            _req = req;
            _req._timeout = 110 * 1000;
            _conn.start();
            // Setting _trecv to now keeps putRequest calls in the next 10 s from starting another
            // thread while this one is still connecting.
            _trecv = ctime;

            Log.e("ConnTcpStatus", "reconnect");
        }
        _lock.unlock();
        return 0;
    }

    /**
     * reset blanks the thread's key so its loop condition fails. close then drops the socket, so a
     * read blocked on it ends with an exception.
     */
    public int close() {
        _lock.lock();
        if (_conn != null) {
            _conn.reset();
            _conn.close();
            _conn = null;
        }
        _lock.unlock();

        return 0;
    }

    public class TcpThread extends Thread{
        private CmdRequest _req;
        private Socket client;
        private PrintStream sockOutStream;
        private InputStream sockInStream;
        private String _tssk;
        long _lseq;

        public TcpThread(final String ssk, final CmdRequest req, long seq) {
            _tssk = ssk;
            _req = req;
            _lseq = seq;
        }

        public void reset() {
            _tssk = "";
        }

        public void response(int st, final String trcd) {
            _req._code = trcd;
            if (_req._h != null) {
                Message msg = new Message();
                msg.obj = _req;
                msg.arg1 = st;
                _req._h.sendMessage(msg);
            }
        }

        @Override
        public void run() {
            long ctime = System.currentTimeMillis();
            // Runs only while this thread's key and sequence still match the outer ones. A pass
            // with no socket connects and sends; later passes read whatever has arrived.
            while (_tssk.equals(_ssk) && _lseq == _seq) {
                try {
                    Log.i("lzhstatus", "tcp st");

                    _tloop = System.currentTimeMillis();
                    if (client == null) {
                        this.send();
                    } else {
                        // A nonzero read result ends the thread after closing the socket. 500 ms
                        // later, SendTcpStatus.checkConnect is called on the main looper with the
                        // then-current time.
                        int ret = this.readMsg();
                        if (ret != 0) {
                            close();
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SendTcpStatus.checkConnect(System.currentTimeMillis());
                                }
                            }, 500);
                            return;
                        }
                    }

                    // Pause between polls. On a quiet socket the 10 s read timeout fires, and
                    // readMsg treats that as 0, so the loop carries on.
                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Reports connect and first-read failures: -3 or -2 give EC0120 and -1 gives EC0122; 0 is
         * silent.
         */
        public void send() {
            int ret = this.execute();
            switch (ret) {
                case -3:
                    UtilsMsg.process(_req, 1, "EC0120");
                    break;
                case -2:
                    UtilsMsg.process(_req, 1, "EC0120");
                    break;
                case -1:
                    UtilsMsg.process(_req, 1, "EC0122");
                    break;
                case 1:
                    UtilsMsg.process(_req, 1, "EC0121");
                    break;
            }
        }

        public int execute() {
            if (!this.connect()) {
                return -2;
            }

            this.sendMsg();

            if (!client.isConnected()) {
                return -3;
            }

            return this.readMsg();
        }

        /**
         * Tries _domain, then _domain2 (filled from _ip when empty), then _domain3, then _ip, with
         * 10 s connect and read timeouts. _trecv is stamped before each attempt so checkConnect's
         * 10 s window covers the attempt. When the last attempt fails the thread sleeps 3 s before
         * returning false, which spaces out the retries made from run.
         */
        public boolean connect() {
            try {
                InetAddress ipServer = InetAddress.getByName(_req._domain);
                InetSocketAddress socketAddress = new InetSocketAddress(ipServer, _req._port);
                _trecv = System.currentTimeMillis();
                client = new Socket();
                client.connect(socketAddress, 10 * 1000);
                sockOutStream = new PrintStream(client.getOutputStream(), true); //true参数表示自动flush,如果这里不设置true,后面的发送还是能收到，但是需要添加flush
                sockInStream = client.getInputStream();

                // 读取超时
                client.setSoTimeout(10 * 1000);

                Log.i("lzhTcp", "ConnTcpStatus connect success");
            } catch (Exception e) {
                if (_req._domain2.isEmpty()) {
                    if (_req._ip.isEmpty()) {
                        // client is cleared so run sees no connection and tries connect again on
                        // its next pass.
                        client = null;
                        return false;
                    } else {
                        _req._domain2 = _req._ip;
                    }
                }

                try {
                    InetAddress ipServer = InetAddress.getByName(_req._domain2);
                    InetSocketAddress socketAddress = new InetSocketAddress(ipServer, _req._port);
                    _trecv = System.currentTimeMillis();
                    client = new Socket();
                    client.connect(socketAddress, 10 * 1000);
                    sockOutStream = new PrintStream(client.getOutputStream(), true); //true参数表示自动flush,如果这里不设置true,后面的发送还是能收到，但是需要添加flush
                    sockInStream = client.getInputStream();

                    // 读取超时
                    client.setSoTimeout(10 * 1000);

                    Log.i("lzhTcp", "ConnTcpStatus connect success");
                } catch (Exception e1) {
                    if (_req._domain3.isEmpty()) {
                        client = null;
                        return false;
                    }

                    try {
                        InetAddress ipServer = InetAddress.getByName(_req._domain3);
                        InetSocketAddress socketAddress = new InetSocketAddress(ipServer, _req._port);
                        _trecv = System.currentTimeMillis();
                        client = new Socket();
                        client.connect(socketAddress, 10 * 1000);
                        sockOutStream = new PrintStream(client.getOutputStream(), true); //true参数表示自动flush,如果这里不设置true,后面的发送还是能收到，但是需要添加flush
                        sockInStream = client.getInputStream();

                        // 读取超时
                        client.setSoTimeout(10 * 1000);

                        Log.i("lzhTcp", "ConnTcpStatus connect success");
                    } catch (Exception e2) {
                        if (_req._ip.isEmpty()) {
                            return false;
                        }

                        try {
                            InetAddress ipServer = InetAddress.getByName(_req._ip);
                            InetSocketAddress socketAddress = new InetSocketAddress(ipServer, _req._port);
                            _trecv = System.currentTimeMillis();
                            client = new Socket();
                            client.connect(socketAddress, 10 * 1000);
                            sockOutStream = new PrintStream(client.getOutputStream(), true); //true参数表示自动flush,如果这里不设置true,后面的发送还是能收到，但是需要添加flush
                            sockInStream = client.getInputStream();

                            // 读取超时
                            client.setSoTimeout(10 * 1000);

                            Log.i("lzhTcp", "ConnTcpStatus connect success");
                        } catch (Exception e3) {
                            client = null;
                            Log.i("lzhTcp", "ConnTcpStatus connect faild");

                            // all addresses failed: wait before the next attempt
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException ie) {
                                ie.printStackTrace();
                            }
                            return false;
                        }

                    }
                }
            }

            return true;
        }

        /**
         * The header is built as hex text: "24", a version, the body length, the uid as 16 hex
         * digits, then "02". Bodies under 0xFFFF bytes use version 02 with a 4-digit length;
         * larger ones use version 03 with 6 digits. Example: a 100-byte body with uid 1 gives "24"
         * "02" "0064" "0000000000000001" "02", 26 digits, and send.length()/2 = 13 bytes are
         * written from b.
         */
        public boolean sendMsg() {
            String send = "";
            String trcd = "24";
            int iSize = _req._req.getBytes().length;
            if (iSize < 0x0000ffff) {
                String ver = String.format("%02X", 2);
                String len = String.format("%04X", iSize);
                // UtilsField.uid must be a decimal number that fits a long, or parseLong throws.
                String uid = String.format("%016X", Long.parseLong(UtilsField.uid()));
                send = trcd + ver + len + uid + "02";
            } else {
                String ver = String.format("%02X", 3);
                String len = String.format("%06X", iSize);
                String uid = String.format("%016X", Long.parseLong(UtilsField.uid()));
                send = trcd + ver + len + uid + "02";
            }

            byte[] b = Hex.hex2byte(send);
            sockOutStream.write(b, 0, send.length()/2);

            // PrintStream encodes with the default charset, matching the getBytes count placed in
            // the header.
            sockOutStream.print(_req._req);
            sockOutStream.flush();

            return true;
        }

        /**
         * Reads up to 1024 bytes at a time and passes them to the parser. A read timeout returns 0
         * so an idle connection stays open. End of stream, a null stream or a socket error returns
         * -1, and errors also close the socket.
         */
        public int readMsg() {
            int ret = 0;
            byte[] buf = new byte[4096];

            if (sockInStream == null)
                return -1;
            try {
                int nSize = sockInStream.read(buf, 0, 1024);
                if (nSize > 0) {
                    onMessage(buf, nSize);
                } else if (nSize < 0) {
                    return -1;
                }
            } catch (SocketTimeoutException e) {
                Log.i("lzhTcp", "readMsg timeout ");
            } catch (SocketException e) {
                ret = -1;
                Log.i("lzhTcp", "readMsg SocketException ");
                close();
            } catch (Exception e) {
                Log.i("lzhTcp", "readMsg Exception " + e.toString());
                close();

                ret = -1;
            }

            return ret;
        }

        private ByteArrayOutputStream _recv = new ByteArrayOutputStream();
        private byte[] _head;
        private int _left = 0;
        private String _trec = "";
        private int _off = 0;
        private int _hlen = 0;

        final int MODE_UNKNOWN = 0;
        final int MODE_HLEN = 1;
        final int MODE_LEN = 2;
        final int MODE_BODY = 3;
        private int _mode = MODE_UNKNOWN;
        /**
         * Parses frames with a state machine kept in fields, so a frame split across reads resumes
         * on the next call. A frame is '$', then one byte giving how many length bytes follow (1
         * or 2), then those length bytes read as a base-16 body size, then the body. Bytes outside
         * a frame other than '^' are skipped; '^' only refreshes _trecv.
         */
        public void onMessage(byte[] b, int nSize) {
            int offset = 0;
            while (offset < nSize) {
                if (_mode == MODE_UNKNOWN) {
                    // '$' starts a frame, '^' is a keep-alive
                    if (b[offset] == '$') {
                        _mode = MODE_HLEN;
                    } else if (b[offset] == '^') {
                        _trecv = System.currentTimeMillis();
                        offset ++;
                        Log.e("tcpst", "^^^");
                        continue;
                    }

                    offset ++;
                } else if (_mode == MODE_HLEN) {
                    // The byte is signed, so values from 0x80 up are negative and rejected, like 0
                    // or anything above 2.
                    _hlen = b[offset];
                    if (_hlen > 0 && _hlen < 3) {
                        _mode = MODE_LEN;
                        _head = new byte[_hlen];
                        _left = _hlen;
                        offset ++;
                    } else {
                        // The rejected byte is not consumed, so it is examined again in UNKNOWN
                        // mode and may itself start a frame.
                        _mode = MODE_UNKNOWN;
                    }

                    _recv.reset();
                } else if (_mode == MODE_LEN) {
                    // Length bytes may straddle two reads; _hlen - _left indexes the next free
                    // slot of _head.
                    while (_left > 0 && offset < nSize) {
                        _head[_hlen - _left] = b[offset];
                        _left--;
                        offset ++;
                    }

                    if (_left == 0 && _hlen > 0) {
                        String strlen = Hex.bytesToHex(_head);
                        // Example: if bytesToHex writes two digits per byte, length bytes 0x01
                        // 0x2C give "012C", so 300 body bytes are expected.
                        _left = Integer.parseInt(strlen, 16);
                        _trec = strlen;
                        _mode = MODE_BODY;
                    }
                } else if (_mode == MODE_BODY) {
                    // Copies the smaller of what the body still needs and what is left in this
                    // read.
                    int size = _left > (nSize - offset) ? (nSize - offset) : _left;
                    _recv.write(b, offset, size);
                    _left -= size;
                    offset += size;

                    // A zero-length body is also delivered here, but only once another byte
                    // arrives, since the outer loop needs offset < nSize.
                    if (_left == 0) {
                        // body complete
                        _req._rsp = _recv.toString();
                        // The body, decoded with the default charset, goes into the shared
                        // request's _rsp, and UtilsMsg.status runs on this reader thread.
                        UtilsMsg.status(_req);

                        Log.e("tcpst", _trec);
                        _recv.reset();
                        _left = 0;
                        _trecv = System.currentTimeMillis();
                        _mode = MODE_UNKNOWN;
                    }
                }
            }
        }

        /**
         * Nulling the fields makes isConnect false and readMsg return -1; errors from closing are
         * ignored.
         */
        public void close() {
            try {
                if (client != null) {
                    client.close();
                    client = null;
                    sockInStream = null;
                    sockOutStream = null;
                }
            } catch (Exception e) {
            }
        }

        /**
         * Reports only that a socket object exists, not that it is still open.
         */
        public boolean isConnect() {
            return client != null;
        }
    }
}

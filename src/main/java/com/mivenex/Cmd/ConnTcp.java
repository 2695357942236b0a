/*
 * Sends one request per background thread over a fresh TCP socket and hands the reply, or an error
 * code, to UtilsMsg.process. putRequest starts a TcpThread whose run calls send. send refreshes
 * server settings through Server.checkDomain and then runs execute. In execute, connect makes up
 * to four connection attempts, sendMsg writes an 8-digit decimal length prefix plus the request
 * text, and readMsg reads a reply framed the same way. A full reply is passed on the UI thread
 * with status 0; failures come back to send as negative codes or 1 and are reported with status 1
 * and an EC code.
 */
package com.mivenex.Cmd;

import android.os.Message;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsMsg;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnTcp {
    /**
     * Returns 0 at once; the outcome arrives later through UtilsMsg.process from the started
     * thread, so the return value says nothing about the request.
     */
    public static int putRequest(final CmdRequest req) {
        TcpThread th = new TcpThread(req);
        th.start();

        return 0;
    }

    public static class TcpThread extends Thread{
        private CmdRequest _req;
        private Socket client;
        private PrintWriter sockOutStream;
        private InputStream sockInStream;

        public TcpThread(final CmdRequest req) {
            _req = req;
        }

        /**
         * Stores trcd in _req._code and, when the request carries a handler, posts a Message whose
         * obj is the request and arg1 is st, so the handling runs on that handler's own thread.
         */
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
            // With no request there is nothing to send; the thread just pauses 100 ms and ends.
            if (_req != null) {
                this.send();
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Maps execute's result to an error report: -4 (every connect attempt failed or no address
         * was left) gives EC0124, -3 or -2 give EC0120, -1 gives EC0122 and 1 (read timeout) gives
         * EC0121. A result of 0 reports nothing here, because a full reply is already handed over
         * inside readMsg.
         */
        public void send() {
            Server.checkDomain();
            int ret = this.execute();
            switch (ret) {
                case -4:
                    UtilsMsg.process(_req, 1, "EC0124");
                    break;
                case -3:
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

        /**
         * Runs connect, write and read in that order; a nonzero connect code is returned unchanged
         * so send can tell -4 apart from later failures.
         */
        public int execute() {
            int ret = this.connect();
            if (ret != 0) {
                return ret;
            }

            this.sendMsg();

            // -3 means the socket reports itself unconnected after the request was written.
            if (!client.isConnected()) {
                return -3;
            }

            // readMsg allocates a 1 MiB buffer; an OutOfMemoryError there is swallowed and ret
            // keeps connect's 0, so send reports nothing.
            try {
                ret = this.readMsg();
            } catch (OutOfMemoryError e) {
            }

            return ret;
        }

        /**
         * Tries _domain, then _domain2, then _domain3, then _ip, each with a 3000 ms connect
         * timeout, moving on only when the previous attempt threw. An empty _domain2 is filled
         * from _ip, which changes the request itself. An empty _domain3 or _ip at its turn ends
         * the chain with -4. On success the streams are set up, the read timeout comes from
         * _req._timeout, and 0 is returned.
         */
        public int connect() {
            InetAddress ipServer;
            InetSocketAddress socketAddress;
            // Progress text keys shown to the user as the request advances through connect, send
            // and receive.
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");

            try {
                ipServer = InetAddress.getByName(_req._domain);
                socketAddress = new InetSocketAddress(ipServer, _req._port);
                client = new Socket();
                client.connect(socketAddress, 3000);

                sockOutStream = new PrintWriter(client.getOutputStream(), true); //true参数表示自动flush,如果这里不设置true,后面的发送还是能收到，但是需要添加flush
                sockInStream = client.getInputStream();
                // 读取超时
                client.setSoTimeout(_req._timeout);

                Log.i("lzhTcp", "connect success");

                ControllerHelper.addLoadingText("lang.tips.request");
            } catch (Exception e) {
                e.printStackTrace();

                // Example: with _domain2 empty and _ip set, the second attempt uses _ip; if
                // _domain3 is then empty the chain stops with -4 and _ip is not tried again.
                if (_req._domain2.isEmpty()) {
                    if (_req._ip.isEmpty()) {
                        return -4;
                    } else {
                        _req._domain2 = _req._ip;
                    }
                }

                try {
                    ipServer = InetAddress.getByName(_req._domain2);
                    socketAddress = new InetSocketAddress(ipServer, _req._port);
                    client = new Socket();
                    client.connect(socketAddress, 3000);

                    sockOutStream = new PrintWriter(client.getOutputStream(), true); //true参数表示自动flush,如果这里不设置true,后面的发送还是能收到，但是需要添加flush
                    sockInStream = client.getInputStream();
                    // 读取超时
                    client.setSoTimeout(_req._timeout);

                    Log.i("lzhTcp", "connect success");

                    ControllerHelper.addLoadingText("lang.tips.request");
                } catch (Exception e1) {
                    e1.printStackTrace();

                    if (_req._domain3.isEmpty()) {
                        return -4;
                    }

                    try {
                        ipServer = InetAddress.getByName(_req._domain3);
                        socketAddress = new InetSocketAddress(ipServer, _req._port);
                        client = new Socket();
                        client.connect(socketAddress, 3000);

                        sockOutStream = new PrintWriter(client.getOutputStream(), true); //true参数表示自动flush,如果这里不设置true,后面的发送还是能收到，但是需要添加flush
                        sockInStream = client.getInputStream();
                        // 读取超时
                        client.setSoTimeout(_req._timeout);

                        Log.i("lzhTcp", "connect success");

                        ControllerHelper.addLoadingText("lang.tips.request");
                    } catch (Exception e2) {
                        e2.printStackTrace();

                        if (_req._ip.isEmpty()) {
                            return -4;
                        }

                        try {
                            ipServer = InetAddress.getByName(_req._ip);
                            socketAddress = new InetSocketAddress(ipServer, _req._port);
                            client = new Socket();
                            client.connect(socketAddress, 3000);

                            sockOutStream = new PrintWriter(client.getOutputStream(), true); //true参数表示自动flush,如果这里不设置true,后面的发送还是能收到，但是需要添加flush
                            sockInStream = client.getInputStream();
                            // 读取超时
                            client.setSoTimeout(_req._timeout);

                            Log.i("lzhTcp", "connect success");

                            ControllerHelper.addLoadingText("lang.tips.request");
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            Log.i("lzhTcp", "connect faild");
                            return -4;
                        }
                    }
                }
            }
            return 0;
        }

        /**
         * The frame is the request's byte count as eight zero-padded decimal digits followed by
         * the text, so "abc" goes out as "00000003abc". getBytes and the PrintWriter both use the
         * platform default charset, so the count matches the bytes written.
         */
        public boolean sendMsg() {
            int iSize = _req._req.getBytes().length;
            sockOutStream.print(String.format("%08d", iSize));
            sockOutStream.print(_req._req);
            // PrintWriter auto-flush fires only on println, printf and format, so this explicit
            // flush is what pushes the print calls to the socket.
            sockOutStream.flush();

            ControllerHelper.addLoadingText("lang.tips.wait_srv");

            // When the showcommit setting is "1" and the transaction code starts with "3031", the
            // device commit action is posted to the top activity's UI thread. _trcd must then have
            // at least four characters, or substring throws.
            if (UtilsApp.gsAppCfg().get("application.config.showcommit").equals("1")) {
                if (_req != null && _req._trcd.substring(0, 4).equals("3031")) {
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CmdHelper.ctrlAction("actions.device.commit", -1, "");
                        }
                    });
                }
            }

            return true;
        }

        /**
         * Reads the 8-digit decimal header, then exactly that many bytes. Returns 0 after a full
         * reply, which is handed to UtilsMsg.process on the UI thread. Returns -1 for a bad length
         * or a socket or parse error, -2 when the stream ends, and 1 on read timeout.
         */
        public int readMsg() {
            int ret = 0;
            byte[] bytes = new byte[1*1024*1024];
            byte[] buf = new byte[512];

            ControllerHelper.addLoadingText("lang.tips.response");

            try {
                int left = 0;
                int iSize;
                // A single read may return fewer than 8 bytes; that case falls to the final else
                // and returns 0 with no reply delivered.
                int nSize = sockInStream.read(buf, 0, 8);
                if (nSize == 8) {
                    int iLen = Integer.parseInt(new String(buf, 0, 8));
                    // The length must fit the 1 MiB buffer, so a header of "01048577" is rejected
                    // while "01048576" is accepted.
                    if (iLen < 0 || iLen > bytes.length) {
                        Log.i("lzhTcp", "readMsg length " + iLen);
                        close();
                        return -1;
                    }
                    nSize = 0;
                    left = iLen;

                    // Each read asks for at most min(left, 512) bytes, so nothing past the
                    // announced length is consumed. For 1300 bytes that is 512, 512 and 276 when
                    // every read fills its request.
                    while (left > 0) {
                        if (left > 512) {
                            iSize = sockInStream.read(buf, 0, 512);
                        } else {
                            iSize = sockInStream.read(buf, 0, left);
                        }

                        if (iSize < 0) {
                            Log.i("lzhTcp", "readMsg close ");
                            close();
                            return -2;
                        }

                        // nSize serves both as the write offset into bytes and as the running
                        // total received.
                        System.arraycopy(buf, 0, bytes, nSize, iSize);
                        nSize += iSize;
                        left -= iSize;
                    }

                    Log.i("lzhTcp", "readMsg :" + left);

                    // The socket is closed before decoding, since one connection carries exactly
                    // one reply.
                    close();

                    ControllerHelper.addLoadingText("lang.tips.set");

                    // Decoded with the platform default charset and kept in a field so the
                    // UI-thread Runnable can read it.
                    _recv = new String(bytes, 0, nSize);
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UtilsMsg.process(_req, 0, _recv);
                        }
                    });
                } else if (nSize < 0) {
                    Log.i("lzhTcp", "readMsg close ");
                    ret = -2;
                }else {
                    ret = 0;
                }
            } catch (SocketTimeoutException e) {
                ret = 1;

                Log.i("lzhTcp", "readMsg timeout ");
            } catch (SocketException e) {
                ret = -1;

                Log.i("lzhTcp", "readMsg SocketException ");
            } catch (Exception e) {
                // Covers, for example, a NumberFormatException when the header is not eight
                // decimal digits.
                ret = -1;

                Log.i("lzhTcp", "readMsg timeout " + e.toString());
            }

            return ret;
        }

        /**
         * Errors from closing the socket are ignored.
         */
        public void close() {
            try {
                client.close();
            } catch (Exception e) {
            }
        }

        private String _recv;
    }
}

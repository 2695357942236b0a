/*
 * Sends one request per background thread to a single TCP address and passes the reply to
 * UtilsMsg.process, using the same 8-digit decimal length framing as ConnTcp. putRequest starts a
 * TcpThread whose run calls send. send refreshes settings through Server.checkDomain, runs
 * connect, sendMsg and readMsg through execute, and turns failure codes into EC reports. Compared
 * with ConnTcp there is no fallback address, no connect timeout, no progress text and no upper
 * bound on the reply length. The reply is also processed on the worker thread itself.
 */
package com.mivenex.Cmd;

import android.os.Message;
import android.util.Log;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.UtilsMsg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnTcpBg {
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
         * Codes: -3 or -2, which includes a failed connect, give EC0120; -1 gives EC0122; 1 gives
         * EC0121. A result of 0 is silent because readMsg already delivered the reply.
         */
        public void send() {
            Server.checkDomain();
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
            // A failed connect becomes -2, the same code readMsg uses for end of stream.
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
         * Uses only _req._domain and connects with no timeout, so an unreachable host blocks until
         * the system gives up; any exception returns false.
         */
        public boolean connect() {
            try {
                InetAddress ipServer = InetAddress.getByName(_req._domain);
                InetSocketAddress socketAddress = new InetSocketAddress(ipServer, _req._port);
                client = new Socket();
                client.connect(socketAddress);
                sockOutStream = new PrintWriter(client.getOutputStream(), true); //true参数表示自动flush,如果这里不设置true,后面的发送还是能收到，但是需要添加flush
                sockInStream = client.getInputStream();

                // 读取超时
                client.setSoTimeout(_req._timeout);
            } catch (Exception e) {

                Log.i("lzhTcp", "connect faild");
                return false;
            }

            try {
                Log.i("lzhTcp", "connect success");
            } catch (Exception e) {
                Log.i("lzhTcp", "connect faild");
            }

            return true;
        }

        /**
         * Writes "%08d" of the default-charset byte count, then the text. The explicit flush is
         * needed because PrintWriter auto-flushes only on println, printf and format.
         */
        public boolean sendMsg() {
            int iSize = _req._req.getBytes().length;
            sockOutStream.print(String.format("%08d", iSize));
            sockOutStream.print(_req._req);
            sockOutStream.flush();

            return true;
        }

        /**
         * Reads the 8-byte decimal header, then the body in chunks of up to 512 bytes into a
         * growable buffer. A negative length skips the loop and delivers an empty string. A header
         * read shorter than 8 bytes returns 0 with nothing delivered.
         */
        public int readMsg() {
            int ret = 0;
            byte[] buf = new byte[512];

            try {
                int left = 0;
                int iSize;
                int nSize = sockInStream.read(buf, 0, 8);
                if (nSize == 8) {
                    int iLen = Integer.parseInt(new String(buf, 0, 8));
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    left = iLen;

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

                        result.write(buf, 0, iSize);
                        left -= iSize;
                    }

                    Log.i("lzhTcp", "readMsg :" + left);

                    close();
                    // Runs on this worker thread, not the UI thread, after the socket is closed;
                    // the bytes are decoded with the default charset.
                    UtilsMsg.process(_req, 0, result.toString());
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
                ret = -1;
                Log.i("lzhTcp", "readMsg timeout " + e.toString());
            }

            return ret;
        }

        public void close() {
            try {
                client.close();
            } catch (Exception e) {
            }
        }
    }
}

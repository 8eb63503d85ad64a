/*
 * Frames a command byte and payload for the controller at addr, sends the frame over a socket, and
 * checks the reply's host byte, echoed command and CRC before returning the payload. getStatus,
 * accept_product and vending_product build on request. vending_product chains them: it checks that
 * the machine is idle, sends the vend command, then polls status until the product is dispensed or
 * waiting to be taken. Every failure returns null or false and leaves a message in the caller's
 * Param.
 */
package com.pelvorio.kuaima.control;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Param;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Talks to a vending controller over TCP port 8899 (or the port an "ip:port" address gives), with
 * one fresh connection per request.
 */
public class AVMController {
    int addr;
    String ip;

    public AVMController(int addr, String ip) {
        this.addr = addr;
        this.ip = ip;
    }

    /**
     * The layout is [addr, cmd, data..., crc low, crc high], with the CRC taken over every byte
     * before it; for example, a status query with no data is 4 bytes long, and its CRC covers the
     * first 2.
     */
    byte[] wrapData(byte cmd, byte[] data) {
        byte[] buf = new byte[2 + data.length + 2];
        buf[0] = (byte) addr;
        buf[1] = cmd;
        for (int i = 0; i < data.length; i++) {
            buf[i + 2] = data[i];
        }
        short crc = (short) Api.getCRC16(buf, 2 + data.length);
        buf[2 + data.length] = (byte) (crc & 0xffff);
        buf[2 + data.length + 1] = (byte) (crc >> 8);
        return buf;
    }

    private byte[] request(byte cmd, final byte[] sendData, Param<String> msg) {
        byte[] data = sendData;
        if (data == null) {
            data = new byte[0];
        }
        Socket socket = new Socket();
        try {
            byte[] params = wrapData(cmd, data);
            Api.bytes2Hex(params, params.length);
            String[] ip_port = ip.split(":");
            socket.connect(new InetSocketAddress(ip_port[0], ip_port.length > 1 ? Integer.parseInt(ip_port[1]) : 8899), 5 * 1000);
            socket.setSoTimeout(30 * 1000);
            byte[] sbuf = new byte[16];
            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(params);
            // A single read of at most 16 bytes is taken as the whole reply.
            int len = inputStream.read(sbuf, 0, sbuf.length);
            outputStream.close();
            inputStream.close();
            socket.close();
            if (len < 4) {
                msg.set("长度不够");
                return null;
            }
            if (sbuf[0] != 0) {
                msg.set("非主机反馈信号");
                return null;
            }
            if (sbuf[1] != cmd) {
                msg.set("命令不匹配");
                return null;
            }
            // The last two bytes are the CRC of everything before them, and the payload is what
            // lies between the command byte and the CRC; for example, a 13-byte status reply
            // yields 9 payload bytes.
            int crc_pos = len - 2;
            if (Api.bytes2short(Api.bytesClone(sbuf, crc_pos, len), false) != Api.getCRC16(sbuf, crc_pos)) {
                msg.set("校验失败！");
                return null;
            }
            return Api.bytesClone(sbuf, 2, crc_pos);

        } catch (SocketTimeoutException e) {
            msg.set("超时失败！");
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            msg.set("连接售货机失败！");
            return null;
        } finally {
            // Closing again here covers the exception paths; closing a socket that is already
            // closed has no effect.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public class AVM_STATUS {
        public byte status;
        byte current_moto;
        byte moto_result;
        short max_ma;
        short avg_ma;
        byte duration;
        byte temp;

        /**
         * Reads 9 payload bytes: three single bytes, two 16-bit values from offsets 3–4 and 5–6,
         * then two more single bytes.
         */
        public AVM_STATUS(byte[] bytes) {
            status = bytes[0];
            current_moto = bytes[1];
            moto_result = bytes[2];
            max_ma = (short) Api.bytes2short(Api.bytesClone(bytes, 3, 5), true);
            avg_ma = (short) Api.bytes2short(Api.bytesClone(bytes, 5, 7), true);
            duration = bytes[7];
            temp = bytes[8];
        }

        /**
         * Any status other than 0 or 1 is reported as waiting for pickup.
         */
        public Object getStatusString() {
            if (status == 0) {
                return "空闲";
            } else if (status == 1) {
                return "出货中";
            } else {
                return "等待取货";
            }
        }
    }


    public AVM_STATUS getStatus(Param<String> msg) {
        byte[] result = request((byte) 3, null, msg);
        if (result == null) {
            return null;
        }
        return new AVM_STATUS(result);
    }

    public boolean accept_product(Param<String> msg) {
        byte[] result = request((byte) 6, null, msg);
        if (result == null) {
            return false;
        }
        msg.set("OK");
        return true;
    }

    public boolean vending_product(byte index, Param<String> msg) {
        AVM_STATUS status = getStatus(msg);
        if (status == null) {
            return false;
        }
        if (status.status == 1) {
            msg.set("机器忙，出货中！");
            return false;
        } else if (status.status == 2) {
            msg.set("尚有商品未取走!");
            return false;
        }

        // Result codes 1 to 3 are rejections; any other first byte counts as accepted.
        byte[] result = request((byte) 5, new byte[]{index}, msg);
        if (result == null) {
            return false;
        }
        if (result[0] == 1) {
            msg.set("出货失败，无效的索引!");
            return false;
        } else if (result[0] == 2) {
            msg.set("出货失败，当前另一电机正在运转!");
            return false;
        } else if (result[0] == 3) {
            msg.set("出货失败，另一货道商品尚未取走!");
            return false;
        }

        // Polls up to 10 times and sleeps 200 ms only after a dispensing reply. Idle means done.
        // Status 2 means the item is waiting, so it is acknowledged with command 6. Any other
        // value polls again at once.
        for (int i = 0; i < 10; i++) {
            AVM_STATUS new_status = getStatus(msg);
            if (new_status == null) {
                return false;
            }
            if (new_status.status == 1) {
                try {
                    //出货中
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    msg.set("Interrupted");
                    return false;
                }
                continue;
            } else if (new_status.status == 0) {
                msg.set("OK");
                return true;
            } else if (new_status.status == 2) {
                return accept_product(msg);
            }
        }
        msg.set("出货超时!");
        return false;
    }
}

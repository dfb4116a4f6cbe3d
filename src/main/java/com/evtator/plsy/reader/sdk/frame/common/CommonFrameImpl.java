/*
 * Turns payloads into framed packets, and frames back into payloads, over whatever ITransfer a
 * subclass places in mTrans. There are three framings, and they differ by header. Sends prefix the
 * header (format A also appends an XOR checksum) and report failure when fewer bytes than the
 * frame go out. Receives hunt for the header with 100 ms pauses until a 1 s deadline, read the
 * length field and keep reading until the frame is complete. They then check the XOR checksum and
 * copy the payload, without its checksum byte, into the caller's buffer. Results are byte counts
 * when non-negative, and ErrorCode values or small negative codes otherwise.
 */
package com.evtator.plsy.reader.sdk.frame.common;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.common.ReaderLog;
import com.evtator.plsy.reader.sdk.frame.intf.IFrame;
import com.evtator.plsy.reader.sdk.transfer.intf.ITransfer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommonFrameImpl implements IFrame {

    private static final String TAG = "CommonFrameImpl";
    /**
     * Bytes that open each frame: two for format A and five for formats B and C. For B and C the
     * length field therefore sits at offsets 5 and 6, and the 7 used below is header plus length.
     */
    protected static final byte TypeAHeader[] = new byte[]{0x55, (byte)0xAA};
    protected static final byte TypeBHeader[] = new byte[]{(byte)0xAA,(byte)0xAA,(byte)0xAA,(byte)0x96,0x69};
    protected static final byte TypeCHeader[] = new byte[]{0x66,0x66,0x66,0x69,(byte)0x96};
    /**
     * Chunk size for transport reads; typeARecvFrame buffers ten chunks, which is 640 bytes at
     * this default.
     */
    protected static final int BASE_REPORT_SIZE = 64;
    /**
     * Applied only inside the header-search loops; the body phase of format A has its own 2 s
     * limit.
     */
    protected final long TimeoutToRead = 1000;    //读取数据超时
    protected final long DelayToRetry = 100;   //读取数据失败后等待重试
    protected int REPORT_SIZE =  BASE_REPORT_SIZE; 
    protected boolean isDebug = false;
    /**
     * When above zero, each receive method sleeps this long before every body read after the
     * header, but not during the header search.
     */
    protected int mReadPackInterval = 0;  //接收数据包的间隔，毫秒
    /**
     * When true, the first read in recvSomeLengthData uses a REPORT_SIZE buffer instead of one
     * sized to the expected length.
     */
    private boolean mUseReportSizeWhenRecv = false;

    public boolean isUseReportSizeWhenRecv() {
        return mUseReportSizeWhenRecv;
    }
    
    public void setUseReportSizeWhenRecv(boolean useReportSizeWhenRecv) {
        mUseReportSizeWhenRecv = useReportSizeWhenRecv;
    }
   
    /**
     * Transport that every operation delegates to. The no-argument constructor leaves it null, so
     * a subclass must assign it (as BleFrameImpl does) before any open, send or receive.
     */
    protected ITransfer mTrans = null;

    public CommonFrameImpl() {
    }

    @Override
    public int open(String deviceName, int baudRate) {
        int fd = -1;
        if (isDebug)
            Log.d(TAG, "To openDevice("+deviceName+","+deviceName+")");
        fd = mTrans.open(deviceName, baudRate);
        if (isDebug)
            Log.d(TAG, "openDevice ret="+fd);
        // Any negative descriptor from the transport collapses to E_OPEN_FAIL, so the transport's
        // own code is lost; non-negative values pass through.
        if (fd < 0) {
            return ErrorCode.ErrCodeCommon_E_OPEN_FAIL;
        }
        return fd;
    }

    @Override
    public int open(UsbManager manager, UsbDevice usbdevice) {
        // Unlike the name-based overload, the transport's result is returned unchanged, negative
        // values included.
        return mTrans.open(manager,usbdevice);
    }

    @Override
    public int open(BluetoothDevice device) {
        return mTrans.open(device);
    }

    @Override
    public int close() {
        return mTrans.close();
    }

    public void writeLog(String text) {
        // Text reaches ReaderLog only in debug mode; otherwise nothing is written.
        if (isDebug())
            ReaderLog.getInstance().writeLog(text);
    }

    /**
     * 接收任意长度数据，并确保返回的是期望长度的数据
     * @param data 接收缓存
     * @param expectLen 期望长度
     * @return 返回读取的字节数，小于0表示错误码
     */
    private int recvSomeLengthData(byte[] data, int expectLen) {
        // Accumulates successive transport reads into data until at least expectLen bytes have
        // arrived, and a negative read ends it at once with that code. After the first read, each
        // new buffer is sized to the bytes still missing: with expectLen 7 and a first read of 3,
        // the next buffer holds 4.
        int totalReadSize = 0;
        int recvLen = 0;
        byte[] recvData = new byte[isUseReportSizeWhenRecv()? REPORT_SIZE:expectLen];
        do {
            recvLen = mTrans.recv(recvData,expectLen);
            if (recvLen < 0)
                return recvLen;
            if (recvLen > 0) {
                // The copy is capped at the buffer length, while totalReadSize grows by the full
                // count the transport reported.
                System.arraycopy(recvData,0,data,
                    totalReadSize,recvLen > recvData.length?recvData.length:recvLen);
                totalReadSize += recvLen;
            }
            if (totalReadSize >= expectLen)
                return totalReadSize;
            if (recvLen == -1)
                return totalReadSize;
            recvData = new byte[(expectLen-totalReadSize)];
        } while (true);
    }

    /**
     * 计算校验和
     * 
     * @param data
     *            数据内容
     * @param offset
     *            偏移
     * @param length
     *            长度
     * @return 校验字节
     */
    protected byte CalcCheckSum(byte[] data, int offset, int length) {
        byte checkSum = 0;
        // XOR of length bytes starting at offset. Over a range that already ends with its own
        // checksum the result is 0, which is how receivers verify: 0x01^0x02 = 0x03, and
        // 0x01^0x02^0x03 = 0.
        for (int i = 0; i < length; i++) {
            checkSum = (byte) (checkSum ^ data[offset + i]);
        }

        return checkSum;
    }

    /**
     * 发送协议格式B消息
     * 
     * @param sendBuffer
     *            发送数据缓存
     * @return 该函数返回发送数据长度
     */
    @Override
    public int typeBSendFrame(byte[] sendBuffer) {

        // The frame is the 5-byte header followed by the caller's bytes as given; no length or
        // checksum is added here, so the caller must include them.
        ByteBuffer typeb_frame = ByteBuffer.allocate(TypeBHeader.length
                + sendBuffer.length);

        int typeb_frame_len = typeb_frame.capacity();

        typeb_frame.put(TypeBHeader, 0, TypeBHeader.length);
        typeb_frame.put(sendBuffer, 0, sendBuffer.length);

        /** 发送 */
        int dret = mTrans.send(typeb_frame.array());
        // A short write counts as failure; on success the full frame length, header included, is
        // returned.
        if (dret < typeb_frame_len)
            return ErrorCode.ErrCodeCommon_E_WriteDataFail;

        return dret;
    }

    /**
     * 接收协议格式B的数据
     * 
     * @param recvbuffer
     *            接收buffer
     * @return 接收数据长度
     */
    @Override
    public int typeBRecvFrame(byte[] recvbuffer) {
        // Length and checksum verification is on by default.
        return typeBRecvFrame(recvbuffer,true);
    }

    /**
     * 接收协议格式B的数据
     * 
     * @param recvbuffer
     *            接收buffer
     * @param verify
     *            是否进行长度和校验检查
     * @return 接收数据长度
     */
    @Override
    public int typeBRecvFrame(byte[] recvbuffer,boolean verify) {
        int recvCount = 0;

        // Set when the length field holds the special value handled below, which swaps in a fixed
        // length once the body is read.
        Boolean hasError = false;

        /** 将RecvBuffer重置 */
        ByteBuffer rb = ByteBuffer.allocate(recvbuffer.length*2);

        ByteBuffer bb = ByteBuffer.allocate(REPORT_SIZE);
        bb.order(ByteOrder.BIG_ENDIAN);
        byte[] recvData = bb.array();

        long startTime = SystemClock.uptimeMillis();

        for (recvCount = 0; true;) {
            // Each attempt reads at least 7 bytes, enough for the header plus the length field.
            int recvLen = recvSomeLengthData(recvData,7);

            // 接收错误，则直接退出
            if (recvLen < 0) {
                return recvLen;
            }

            // ==过滤前导0===================================
            int k;
            // Zeros before the first non-zero byte of this read are dropped so that padding ahead
            // of a frame does not hide the header; zeros later in the read are kept.
            for (k=0; k<recvLen; k++) {
                if (recvData[k] != 0)
                    break;
            }
            System.arraycopy(recvData, k, rb.array(), recvCount, recvLen - k);
            recvCount += recvLen - k;
            // ==过滤前导0===================================
            

            // 判断包头是否正确
            int headerlen = TypeBHeader.length;
            byte[] headerbuffer = new byte[headerlen];
            rb.order(ByteOrder.BIG_ENDIAN);
            // The header is taken from the buffer's current position, which is 0 on the first pass
            // and after each clear. On a match the position is left at 5, ready for the length
            // field.
            rb.get(headerbuffer, 0, headerlen);
            ByteBuffer headerbuf = ByteBuffer.wrap(headerbuffer);
            ByteBuffer rightheaderbuf = ByteBuffer.wrap(TypeBHeader);
            if (headerbuf.compareTo(rightheaderbuf) == 0) {
                break;
            }

            long curTime = SystemClock.uptimeMillis();
            // The deadline is checked only after a mismatch, so a slow read that matches still
            // succeeds.
            if (curTime - startTime >= TimeoutToRead) {
                return ErrorCode.ErrCodeCommon_E_ReadHeaderFail;
            }
            // 接收到不正确的头信息，清空缓存
            rb.clear();
            // Fewer bytes than a header (what is left after leading zeros) stay for the next
            // read to complete; anything else starts again at offset 0.
            if (recvCount >= headerlen)
                recvCount = 0;

            // 等待重试
            SystemClock.sleep(DelayToRetry);

        }

        // 读到正确的头信息，接下来读取数据长度
        int toReadDataLen = rb.getShort();
        // The length is read as a signed big-endian short, so values of 0x8000 and above come out
        // negative and are rejected unless they equal the special value.
        if (toReadDataLen == -16129) {
            // 长度字段为0xC0FF时，按已接收的数据计算长度
            toReadDataLen = 9 - recvCount;
            hasError = true;
            // The clamp covers the case of more than 9 bytes already buffered. With 7 bytes
            // buffered the result is 2, so reading continues until recvCount reaches 2 + 7 = 9.
            if(toReadDataLen < 0) toReadDataLen = 0;
        }
        if (toReadDataLen < 0) {
            return ErrorCode.ErrCodeCommon_E_DataLen;
        }

        // 还需要读取数据的长度,层数据长度 + 校验字节长度 + 通道(1字节）
        while (recvCount < toReadDataLen + 7) {
            if (mReadPackInterval > 0) {
                SystemClock.sleep(mReadPackInterval);
            }

            // Each read can bring up to REPORT_SIZE bytes; a zero or negative result aborts the
            // frame.
            int lret = mTrans.recv(recvData);
            if (lret <= 0) {
                return ErrorCode.ErrCodeCommon_E_ReadMoreDataFail;
            }

            // Bytes that would push the count past recvbuffer.length are dropped.
            if (recvbuffer.length - recvCount < lret) {
                lret = recvbuffer.length - recvCount;
            }
            if (lret > 0) {
                System.arraycopy(recvData, 0, rb.array(), recvCount, lret);
                recvCount += lret;
            }
        }

        if (hasError) {
            // For the special length, the checked region is fixed at 4 bytes after the length
            // field, so verification then needs 11 buffered bytes.
            toReadDataLen = 9 - TypeBHeader.length;
        }

        if(verify) {
            // The checksum starts at offset 5 and spans the 2 length bytes and every body byte,
            // including the final checksum byte, so a correct frame gives 0. With verify off,
            // neither check runs.
            if (toReadDataLen + 7 > recvCount) return ErrorCode.ErrCodeCommon_E_DataLen;
            // 进行和校验
            byte checkSum = CalcCheckSum(rb.array(), TypeBHeader.length,
                toReadDataLen + 2);
            if (checkSum != 0) {
                return ErrorCode.ErrCodeCommon_E_ChecksumErr;
            }
        }
        
        // Offset 9 is the third byte after the length field. A value of 0xFF there returns -2
        // whether or not verification ran.
        byte cmdId = rb.array()[9];

        if (cmdId == (byte) 0xFF)// 应答错误,返回错误值
            return -2;

        // 读取数据
        toReadDataLen--;
        if (toReadDataLen > 0)
            rb.get(recvbuffer, 0, toReadDataLen);

        return toReadDataLen;
    }

    /**
     * 发送协议格式A消息
     * 
     * @param sendBuffer
     *            发送数据缓存
     * @return 该函数返回发送数据长度
     */
    @Override
    public int typeASendFrame(byte[] sendBuffer) {

        // sendBuffer[0], read unsigned, counts itself plus the bytes after it. The frame adds the
        // 2-byte header before it and a checksum after it, so {3, a, b} becomes 55 AA 03 a b cs, 6
        // bytes in all.
        ByteBuffer typea_frame = ByteBuffer.allocate(TypeAHeader.length + 1
                + (sendBuffer[0] & 0xFF));

        int typea_frame_len = typea_frame.capacity();

        typea_frame.put(TypeAHeader);
        typea_frame.put(sendBuffer, 0, sendBuffer[0] & 0xFF);
        // Unlike formats B and C, the checksum here also covers the header bytes.
        typea_frame.put(CalcCheckSum(typea_frame.array(), 0, TypeAHeader.length
            + (sendBuffer[0] & 0xFF)));

        /** 发送 */
        int dret = mTrans.send(typea_frame.array());
        if (dret < typea_frame_len) {
            return ErrorCode.ErrCodeCommon_E_WriteDataFail;
        }

        return dret;
    }

    @Override
    public int typeASendFrame(byte[] sendBuffer,boolean has_len_header) {
        if(!has_len_header) {
            return typeASendFrame(sendBuffer);
        }
        // A two-byte little-endian length is read from sendBuffer and 2 is added. The frame takes
        // len - 1 caller bytes plus a checksum over everything before it, so the bytes 04 00 give
        // len 6: 5 caller bytes and an 8-byte frame.
        int len = (sendBuffer[0] & 0xFF)+(sendBuffer[1] & 0xFF)*256+2; //length(2 bytes) + cmd(1 byte) + data_len
        ByteBuffer typea_frame = ByteBuffer.allocate(TypeAHeader.length + len);

        int typea_frame_len = typea_frame.capacity();

        typea_frame.put(TypeAHeader);        
        typea_frame.put(sendBuffer, 0, len-1);
        typea_frame.put(CalcCheckSum(typea_frame.array(), 0, TypeAHeader.length + len-1));

        /** 发送 */
        Log.d(TAG,"typeASendFrame data:"+ReaderLog.toHexString(typea_frame.array(),typea_frame_len));
        // The hex dump above is written on every call, independent of isDebug.
        int dret = mTrans.send(typea_frame.array());
        if (dret < typea_frame_len) {
            return ErrorCode.ErrCodeCommon_E_WriteDataFail;
        }

        return dret;
    }

    /**
     * 接收协议格式A的数据
     * 
     * @param recvbuffer
     *            接收buffer
     * @return 接收数据长度
     */
    @Override
    public int typeARecvFrame(byte[] recvbuffer) {
        int recvCount = 0;

        // Holds the whole frame from offset 0; its capacity also bounds the extended-length read
        // below.
        ByteBuffer rb = ByteBuffer.allocate(REPORT_SIZE*10);
        // 判断包头是否正确
        int headerlen = TypeAHeader.length;
        byte[] headerbuffer = new byte[headerlen];
        long startTime = SystemClock.uptimeMillis();
        while (true) {
            // Each attempt reads at least 3 bytes (header plus length byte) straight into rb at
            // offset 0, overwriting the previous attempt. Unlike formats B and C, leading zeros
            // are not skipped.
            int recvLen = recvSomeLengthData(rb.array(),TypeAHeader.length+1);

            // 接收错误，则直接退出
            if (recvLen < 0) {
                return recvLen;
            }
            recvCount = recvLen;
            rb.get(headerbuffer, 0, headerlen);
            ByteBuffer headerbuf = ByteBuffer.wrap(headerbuffer);
            ByteBuffer rightheaderbuf = ByteBuffer.wrap(TypeAHeader);
            if (headerbuf.compareTo(rightheaderbuf) == 0) {
                break;
            }

            long curTime = SystemClock.uptimeMillis();
            if (curTime - startTime >= TimeoutToRead) {
                return ErrorCode.ErrCodeCommon_E_ReadHeaderFail;
            }
            // 接收到不正确的头信息，清空缓存
            rb.clear();

            // 等待重试
            SystemClock.sleep(DelayToRetry);

        }

        // 读到正确的头信息，接下来读取数据长度
        int toReadDataLen = rb.get() & 0xFF;

        // The length byte L counts the bytes after it, checksum included, so the frame is 3 + L
        // bytes. This phase is limited to 2 s, measured from here.
        long startTime1 = SystemClock.uptimeMillis();
        // 还需要读取数据的长度,层数据长度 + 校验字节长度 + 通道(1字节）
        byte[] temp = new byte[REPORT_SIZE];
        while (recvCount < TypeAHeader.length + 1 + toReadDataLen) {
            long curTime = SystemClock.uptimeMillis();
            if (curTime - startTime1 > 2 * 1000) {
                return ErrorCode.ErrCodeCommon_E_WaitResponseTimeOut;
            }
            if (mReadPackInterval > 0) {
                SystemClock.sleep(mReadPackInterval);
            }
            int lret = mTrans.recv(temp);
            if (lret <= 0) {
                return ErrorCode.ErrCodeCommon_E_ReadMoreDataFail;
            }
            if (recvbuffer.length - recvCount < lret) {
                lret = recvbuffer.length - recvCount;
            }
            if (lret > 0) {
                System.arraycopy(temp, 0, rb.array(), recvCount, lret);           
                recvCount += lret;
            }
        }
        if(toReadDataLen == 255) {//如果长度为0xff，说明报文长度超过255
            // With L at 255 the real length is not in the header. Reading then continues with
            // recv(temp, 0) until two failed reads come in a row or rb is full.
            int nZeroCount = 0;
            while(true) {
                if (mReadPackInterval > 0) {
                    SystemClock.sleep(mReadPackInterval);
                }
                int lret = mTrans.recv(temp,0);//非阻塞模式
                if (lret < 0) {
                    // Negative reads count toward the stop, and any non-negative read resets the
                    // counter below.
                    nZeroCount++;
                    if(nZeroCount < 2) continue;
                    break;
                }
                int space = rb.capacity() - recvCount;
                if (lret > space) {
                    lret = space;
                }
                if (lret > 0) {
                    System.arraycopy(temp, 0, rb.array(), recvCount, lret);
                    recvCount += lret;
                }
                // 连续两次接收失败才结束
                nZeroCount = 0;
                if (recvCount >= rb.capacity()) {
                    break;
                }
            }
            // Trailing zero bytes are treated as padding and trimmed, but never into the first 258
            // bytes (header, length byte and 255 more). If recvCount is 300 and offsets 296 to 299
            // are zero, end becomes 295 and the length is 300 - 3 - 4 = 293.
            int end = recvCount-1;
            while (true) 
            {
                if(end < TypeAHeader.length+255+1) break;                
                if (rb.array()[end] != 0) 
                {
                    break;
                }
                end--;
            }
            // 去掉末尾填充的0
            toReadDataLen = recvCount-TypeAHeader.length-1 - (recvCount-1-end);
        }
        // 进行和校验
        byte checkSum = CalcCheckSum(rb.array(), 0, TypeAHeader.length + 1
            + toReadDataLen);
        // The checksum runs from offset 0 over the header, the length byte and all L bytes, so the
        // last byte received is the checksum and a good frame gives 0.
        if (checkSum != 0) {
            return ErrorCode.ErrCodeCommon_E_ChecksumErr;
        }
        
        // 读取数据，减去 校验和的长度
        toReadDataLen--;
        // Once the checksum byte is dropped, a zero L or a payload longer than recvbuffer is a
        // length error. The copy starts at offset 3, just after the length byte.
        if (toReadDataLen < 0 || toReadDataLen > recvbuffer.length) {
            return ErrorCode.ErrCodeCommon_E_DataLen;
        }
        rb.get(recvbuffer, 0, toReadDataLen);
   
        if(recvbuffer[0] == 0x65 && recvbuffer[1] == (byte)0xFF){
        	// 设备没有连接到卡上
        	return (-15);

        }

        // The frame 55 AA 03 x y cs returns 2, with x and y in recvbuffer[0] and recvbuffer[1].
        return toReadDataLen;
    }

    @Override
    public boolean isDebug() {
       return isDebug;
    }

    @Override
    public void setDebug(boolean debug) {
        // The flag is also passed to the transport when one is attached.
        isDebug = debug;
        if(mTrans != null)
            mTrans.setDebug(debug);
    }

    @Override
    public ITransfer getTrans() {
        return this.mTrans;
    }
    
    /**
     * 发送协议格式C消息
     * 
     * @param sendBuffer
     *            发送数据缓存
     * @return 该函数返回发送数据长度
     */
    @Override
    public int typeCSendFrame(byte[] sendBuffer) {

        // Same layout as format B: the header followed by the caller's bytes, with no checksum
        // added.
        ByteBuffer typec_frame = ByteBuffer.allocate(TypeCHeader.length
                + sendBuffer.length);

        int typec_frame_len = typec_frame.capacity();

        typec_frame.put(TypeCHeader, 0, TypeCHeader.length);
        typec_frame.put(sendBuffer, 0, sendBuffer.length);

        /** 发送 */
        int dret = mTrans.send(typec_frame.array());
        if (dret < typec_frame_len)
            return ErrorCode.ErrCodeCommon_E_WriteDataFail;

        return dret;
    }

    /**
     * 接收协议格式C的数据
     * 
     * @param recvbuffer
     *            接收buffer
     * @return 接收数据长度
     */
    @Override
    public int typeCRecvFrame(byte[] recvbuffer) {
        int recvCount = 0;

        /** 将RecvBuffer重置 */
        ByteBuffer rb = ByteBuffer.allocate(recvbuffer.length);

        ByteBuffer bb = ByteBuffer.allocate(REPORT_SIZE);
        bb.order(ByteOrder.BIG_ENDIAN);
        byte[] recvData = bb.array();

        long startTime = SystemClock.uptimeMillis();

        for (recvCount = 0; true;) {
            // The header search works as in format B: reads of at least 7 bytes, the leading-zero
            // skip, 100 ms retries and the 1 s deadline.
            int recvLen = recvSomeLengthData(recvData,7);

            // 接收错误，则直接退出
            if (recvLen < 0) {
                return recvLen;
            }

            // ==过滤前导0===================================
            int k;
            for (k=0; k<recvLen; k++) {
                if (recvData[k] != 0)
                    break;
            }
            System.arraycopy(recvData, k, rb.array(), recvCount, recvLen - k);
            recvCount += recvLen - k;
            // ==过滤前导0===================================
            
            // 判断包头是否正确
            int headerlen = TypeCHeader.length;
            byte[] headerbuffer = new byte[headerlen];
            rb.order(ByteOrder.BIG_ENDIAN);
            rb.get(headerbuffer, 0, headerlen);
            ByteBuffer headerbuf = ByteBuffer.wrap(headerbuffer);
            ByteBuffer rightheaderbuf = ByteBuffer.wrap(TypeCHeader);
            if (headerbuf.compareTo(rightheaderbuf) == 0) {
                break;
            }

            long curTime = SystemClock.uptimeMillis();
            if (curTime - startTime >= TimeoutToRead) {
                return ErrorCode.ErrCodeCommon_E_ReadHeaderFail;
            }
            // 接收到不正确的头信息，清空缓存
            rb.clear();
            // Fewer bytes than a header (what is left after leading zeros) stay for the next
            // read to complete; anything else starts again at offset 0.
            if (recvCount >= headerlen)
                recvCount = 0;

            // 等待重试
            SystemClock.sleep(DelayToRetry);

        }

        // 读到正确的头信息，接下来读取数据长度
        int toReadDataLen = rb.getShort();

        // 还需要读取数据的长度,层数据长度 + 校验字节长度 + 通道(1字节）
        while (recvCount < toReadDataLen + 7) {
            if (mReadPackInterval > 0) {
                SystemClock.sleep(mReadPackInterval);
            }

            int lret = mTrans.recv(recvData);
            if (lret <= 0) {
                return ErrorCode.ErrCodeCommon_E_ReadMoreDataFail;
            }

            if (recvbuffer.length - recvCount < lret) {
                lret = recvbuffer.length - recvCount;
            }
            if (lret > 0) {
                System.arraycopy(recvData, 0, rb.array(), recvCount, lret);
                recvCount += lret;
            }
        }

        // Unlike format B, verification always runs here, and neither a special length value nor a
        // command byte is examined.
        if (toReadDataLen + 7 > recvCount)
            return ErrorCode.ErrCodeCommon_E_DataLen;

        // 进行和校验
        byte checkSum = CalcCheckSum(rb.array(), TypeCHeader.length,
                toReadDataLen + 2);
        if (checkSum != 0) {
            return ErrorCode.ErrCodeCommon_E_ChecksumErr;
        }
        
        // 读取数据，减去 校验和的长度
        toReadDataLen--;
        // The payload is copied from offset 7 with the checksum byte excluded, so a length field
        // of n yields n - 1 bytes.
        if (toReadDataLen > 0)
            rb.get(recvbuffer, 0, toReadDataLen);

        return toReadDataLen;
    }

    @Override
    public int setReadPackInterval(int interval) {
       // Returns the value just stored; any value of 0 or less turns off the pauses.
       return mReadPackInterval = interval;
    }
}

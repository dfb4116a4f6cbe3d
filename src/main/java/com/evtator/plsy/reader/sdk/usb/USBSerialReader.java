/*
 * Drives a USB serial module that bridges a card reader and a TCP platform server. Commands are
 * framed by sendUsbSerialCmd and written to the serial port. onNewData runs on the
 * SerialInputOutputManager read thread, parses each reply by its command byte, updates the shared
 * static paras and the callback, and often sends the next request, so setup runs as a chain of
 * request and reply. Card frames are queued in buffers, and SocketThread sends them to the server
 * and passes server replies back to the module. CheckConnStatusThread polls the link status, both
 * threads run while bStartFlag is set, and closeSocket or closeDevice clears it to stop them.
 */
package com.evtator.plsy.reader.sdk.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.CommonUsbSerialPort;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.SerialTimeoutException;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.hoho.android.usbserial.util.SerialInputOutputManager.State;
import com.evtator.plsy.reader.sdk.common.ErrorCode;
import com.evtator.plsy.reader.sdk.common.Info;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class USBSerialReader extends USBReader implements SerialInputOutputManager.Listener{

    private static final String TAG = "USBSerialReader";
    /**
     * isNetworkReader compares the USB product name against these entries, and the serial path of
     * this class is used only when one matches.
     */
    private static final String[] NETWORK_READER_MODELS = {"","","",""};

    private static final int WRITE_WAIT_MILLS = 1000;
    private static final int IO_BUFFER_SIZE = 2048;

    /**
     * Counters for consecutive sector frames in SocketThread: the first sector starts a timer and
     * the fourth forces a wait for the server reply.
     */
    private static final int NO_SECTOR = 0x00;
    private static final int FIRST_SECTOR_COUNT = 0x01;
    private static final int LAST_SECTOR_COUNT = 0x04;
    /**
     * Milliseconds; a second or third sector that arrives at least this long after the last
     * timestamp makes SocketThread read the server reply.
     */
    private static final int SEND_SECTOR_TO_SERVER_INTERVAL = 500;
    /**
     * Size of recvBuf, so one server reply forwarded to the module is at most this many bytes.
     */
    private static final int RECV_FROM_SERVER_BUFFER_SIZE = 2500;
    /**
     * Milliseconds, used as both the TCP connect timeout and the read timeout, so a silent server
     * makes a read throw and the socket gets closed.
     */
    private static final int SOCKET_TIME_OUT = 4000;

    /**
     * Static, so the USB connection and port are shared by all instances and kept across
     * openDevice calls until onRunError clears them.
     */
    private static UsbDeviceConnection mDevConnection;
    private static UsbSerialPort port;
    private SerialInputOutputManager usbIoManager;

    private Socket mSocket;

    /**
     * Set by closeDevice so that the 0x05 and 0x0A replies stop the USB read thread instead of
     * reconnecting; openDevice and setTransferType clear it.
     */
    private boolean bIsCloseDevice = false;
    /**
     * Set when a 0x0A reply asks for a server connection before any platform address is known; the
     * next 0x09 reply then starts the socket thread.
     */
    private boolean isReadyConnect = false;

    /**
     * Number of consecutive sector frames sent since the last server reply was read. It is reset
     * by a bad checksum, a new connection, a non-sector frame, or reaching LAST_SECTOR_COUNT.
     */
    private int sectorCount = 0x00;
    // Filled by the USB read thread and drained by the socket thread.
    private final Queue<byte[]> buffers = new ConcurrentLinkedQueue<byte[]>();

    /**
     * Volatile because the caller and USB threads write it while both worker loops read it; false
     * ends both loops.
     */
    private volatile boolean bStartFlag = false;
    private Thread checkConnStatusThread;
    private Thread handleDataThread;
    private InputStream inputStream ;
    private OutputStream outputStream ;
    private byte [] recvBuf = new byte[RECV_FROM_SERVER_BUFFER_SIZE];

    private String mReaderName;
    private Selector mSelector;
    private SocketChannel mChannel;

    /**
     * Polling period of CheckConnStatusThread in milliseconds; it rises to 10000 once a status
     * reply shows the link improving.
     */
    private int checkInterval = 1000;

    /**
     * Static, so every instance reads and writes the same status and platform parameters.
     */
    private static final Info.ReaderParas paras = new Info.ReaderParas();

    private ReaderCallback mCallback = null;

    /**
     * Only updateReaderStatus must be implemented; the other two hooks do nothing by default.
     */
    public static abstract class ReaderCallback{
        public abstract void updateReaderStatus(Info.ReaderParas paras);
        public void openReaderSuccess(){};
        public void onReaderError(){};
    }

    /**
     * Returns true when the product name is non-null and contains any entry of
     * NETWORK_READER_MODELS; a null name always gives false.
     */
    private boolean isNetworkReader(){
        for (String name : NETWORK_READER_MODELS) {
            if (mReaderName != null && mReaderName.contains(name)){
                return true;
            }
        }
        return false;
    }

    /**
     * For a matching model, sets up the serial side before the base class opens the device. A
     * custom probe table binds two VID/PID pairs to the CDC ACM driver, the first driver found
     * supplies the connection and port (each kept if already set), and a module status query is
     * sent. isConnected starts at 2, above the 0 and 1 used later, so the first status reply that
     * lowers it counts as an improvement. Returns ErrCodeUSB_E_VID_PID_NOT_MATCH when no driver
     * matches, else the base result.
     */
    @Override
    public int openDevice(UsbManager manager,UsbDevice dev) {
        mReaderName = dev.getProductName();
        bIsCloseDevice  = false;
        paras.isConnected = 2;
        if (isNetworkReader()){
            ProbeTable customTable = new ProbeTable();
            customTable.addProduct(0x0425,0x8159,CdcAcmSerialDriver.class);
            customTable.addProduct(0x0400,0xC35A,CdcAcmSerialDriver.class);

            UsbSerialProber prober = new UsbSerialProber(customTable);
            List<UsbSerialDriver> availableDrivers = prober.findAllDrivers(manager);
            if (availableDrivers.isEmpty()) {
                Log.d(TAG, "UsbSerialProber find drivers is empty");
                return ErrorCode.ErrCodeUSB_E_VID_PID_NOT_MATCH;
            }

            UsbSerialDriver driver = availableDrivers.get(0);
            if (mDevConnection==null){
                mDevConnection = manager.openDevice(driver.getDevice());
            }
            if (port==null){
                port = driver.getPorts().get(0);
            }

            Log.d(TAG, "initNetworkReader"+initNetworkReader());
        }
        return super.openDevice(manager,dev);
    }


    /**
     * Stops the worker loops, closes the server socket and its streams, sends the module a command
     * over USB, and sends a disconnect when connectionType is 2, all before delegating to the base
     * class. bIsCloseDevice is set first so that the module's 0x05 or 0x0A reply stops the USB
     * read thread. An IOException while closing is logged, and the base close still runs.
     */
    @Override
    public int closeDevice() {
        try {
            bStartFlag = false;
            bIsCloseDevice = true;
            if (mSocket!=null && !mSocket.isClosed()){
                // The streams are still null while the socket thread's connect has not finished.
                if (inputStream!=null){
                    inputStream.close();
                }
                if (outputStream!=null){
                    outputStream.close();
                }
                mSocket.close();
                mSocket = null;

                byte[] buffer = new byte[0];
                Log.d(TAG, "send 0x0B");
                sendUsbSerialCmd(buffer);
            }

            if (paras.connectionType == 2){
                Log.d(TAG, "send disconnect");
                disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return super.closeDevice();
    }

    /**
     * The result is the return code from sending the module status query.
     */
    private int initNetworkReader(){
        return getCat1Status();
    }

    /**
     * XOR of len bytes from start. A frame whose last byte is the XOR of all the bytes before it
     * XORs to zero over its full length, which onNewData checks; for example 0x12, 0x34 and their
     * checksum 0x26 XOR to 0x00.
     */
    private byte calcCheckSum(byte[] buffer,int start,int len) {
        int i;
        byte checkSum = 0;

        for(i=0; i<len; i++){
            checkSum ^= buffer[i + start];
        }

        return checkSum;
    }

    /**
     * Builds a frame from the header, a two-byte little-endian length equal to the payload length
     * plus one, the payload, and an XOR checksum of every earlier byte, then writes it to the
     * serial port. For a 3-byte payload the length bytes are 0x04, 0x00 and the frame is
     * TypeAHeader.length + 6 bytes. It is synchronized because the caller, the USB read thread,
     * SocketThread and CheckConnStatusThread all send through it. Returns 0 on success,
     * ErrCodeCommon_E_WriteDataFail on a write timeout, -3 on other IOExceptions, or an error code
     * when the model does not match or the port is not set.
     */
    private synchronized int sendUsbSerialCmd(byte[] buffer) {
        if (!isNetworkReader()){
            return ErrorCode.ErrCodeCommon_E_NotSupported;
        }
        if (mDevConnection == null || port == null) {
            return ErrorCode.ErrCodeCommon_E_ObjIsNull;
        }

        int length = TypeAHeader.length + 2 + buffer.length + 1;
        ByteBuffer byteBuffer = ByteBuffer.allocate(length);

        byteBuffer.put(TypeAHeader);

        byteBuffer.put((byte)((buffer.length + 1)%256));
        byteBuffer.put((byte)((buffer.length + 1)/256));

        byteBuffer.put(buffer, 0, buffer.length);

        // The checksum takes the last slot, so it covers the header, the length bytes and the
        // payload.
        byteBuffer.put(calcCheckSum(byteBuffer.array(),0, length - 1));
        try {
            // The port is opened lazily by the first command after openDevice or after onRunError,
            // at 115200 baud, 8 data bits, 1 stop bit and no parity.
            if (!port.isOpen()){
                Log.d(TAG, "!port.isOpen()");
                port.open(mDevConnection);
                port.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
                if (port instanceof CommonUsbSerialPort){
                    ((CommonUsbSerialPort) port).setWriteBufferSize(IO_BUFFER_SIZE);
                }
            }

            // Replies arrive only through the running manager, which calls onNewData; it is
            // created once per port and restarted if it has stopped.
            if (usbIoManager == null){
                usbIoManager = new SerialInputOutputManager(port,this);
                usbIoManager.setReadBufferSize(IO_BUFFER_SIZE);
                usbIoManager.start();
            }else if (usbIoManager.getState() == State.STOPPED){
                Log.d(TAG, "usbIoManager.start()");
                usbIoManager.start();
            }

            port.write(byteBuffer.array(),WRITE_WAIT_MILLS);

            // A 21-byte payload with 0x4F and 0x4B at offsets 8 and 9 is followed by a connection
            // status query.
            if (buffer.length == 21 && buffer[8]== 0x4F && buffer[9]== 0x4B){
                getConnectionStatus();
            }

        } catch (SerialTimeoutException exception) {
            exception.printStackTrace();
            return ErrorCode.ErrCodeCommon_E_WriteDataFail;
        } catch (IOException e) {
            e.printStackTrace();
            return -3;
        }
        return 0;
    }

    //获取模块状态
    public int getCat1Status(){
        byte[] buffer = new byte[0];

        return sendUsbSerialCmd(buffer);
    }

    //连接指定服务器
    public int connectToServ(byte connectType){
        byte[] buffer = new byte[]{0x02, connectType, 0x00};
        return sendUsbSerialCmd(buffer);
    }

    /**
     * Starts the polling thread only when none is alive, so repeated 0x01 and 0x02 replies do not
     * start duplicates; it sets the same bStartFlag that SocketThread runs on.
     */
    private void startCheckConnStatus(){
        if (checkConnStatusThread==null || !checkConnStatusThread.isAlive()){
            checkConnStatusThread = new Thread(new CheckConnStatusThread());
            bStartFlag = true;
            checkConnStatusThread.start();
        }
    }

    /**
     * Called by SerialInputOutputManager on its read thread for each chunk read from the port, and
     * each chunk is treated as one whole frame. Chunks of five bytes or fewer are ignored, and a
     * chunk that fails the checksum resets sectorCount. Otherwise byte 4 selects the reply type
     * and byte 5 usually holds the result, with 0x00 meaning success in most branches.
     */
    @Override
    public void onNewData(byte[] data) {
        byte[] buffer;
        if(data.length > 5){
            if(calcCheckSum(data,0,data.length)!=0x00){//校验和
                sectorCount = NO_SECTOR;
                Log.d(TAG, "data len:" + data.length+", checkSum != 0x00 \r\n");
                return;
            }
            switch(data[4]){
                case 0x01:
                    Log.d(TAG, "获取模块状态成功...");
                    // On success byte 6 is the module model and byte 7 its status; any other reply
                    // sets the status to -1.
                    if(data[5]==0x01 && data.length > 7){
                        paras.cat1Model = data[6];
                        paras.cat1Status = data[7];
                    }else{
                        paras.cat1Status = -1;
                    }

                    if(mCallback!=null){
                        mCallback.updateReaderStatus(paras);
                    }

                    // With connectionType 2 the module is asked to connect by itself and polling
                    // starts; any other type fetches the platform address so that this class
                    // connects over TCP.
                    if (paras.connectionType == 2) {
                        connectToServ((byte)2);
                        startCheckConnStatus();
                    }else{
                        getPlatformParas();
                    }

                    break;
                case 0x02:
                    // Polling starts only when the module accepted a type 2 connection.
                    if(paras.connectType== 2 && data[5]==0x00 && data.length > 6 && data[6]==0x02){
                        startCheckConnStatus();
                    }
                    break;
                case 0x03:
                    if(data[5]==0x00 && data.length > 7){
                        if (mCallback!=null){
                            // isConnected is 0 when connected and 1 when disconnected, with 2
                            // before the first status. A smaller new value means the link
                            // improved, so polling slows to 10 seconds and openReaderSuccess
                            // fires.
                            if (data[6] < paras.isConnected){
                                checkInterval = 10000;
                                mCallback.openReaderSuccess();
                            }

                            paras.isConnected = data[6];
                            paras.connectType = data[7];

                            mCallback.updateReaderStatus(paras);
                        }else {
                            if (data[6] < paras.isConnected){
                                checkInterval = 10000;
                            }

                            paras.isConnected = data[6];
                            paras.connectType = data[7];
                        }
                    }
                    break;
                case 0x04:
                    // Card frames are queued for SocketThread only while connected; otherwise they
                    // are dropped.
                    if(paras.isConnected==0x00){
                        buffers.offer(data);
                    }
                    break;
                case 0x05:
                    // A successful 0x05 reply marks the link as disconnected, and during
                    // closeDevice it also stops the USB read thread.
                    if(data[5]==0x00){
                        paras.isConnected = 1;
                        if (mCallback!=null){
                            mCallback.updateReaderStatus(paras);
                        }
                    }

                    if (bIsCloseDevice){
                        if (usbIoManager!=null && usbIoManager.getState() == State.RUNNING){
                            usbIoManager.stop();
                        }
                    }

                    break;
                case 0x07:
                    if(data[5]==0x00){
                        // data[2] gives the number of bytes to copy from offset 7 into
                        // paras.authData. The copy and the server connection attempt happen only
                        // when that count fits both the frame and the target array.
                        buffer = paras.authData;
                        int authLen = data[2];
                        if (authLen >= 0 && authLen <= data.length - 7 && authLen <= buffer.length) {
                            System.arraycopy(data, 7, buffer,0, authLen);
                            connToReaderServ(); //尝试连接服务器
                        }
                    }
                    break;
                case 0x09:
                    // Byte 7 holds the connect type, byte 8 the cache flag and bytes 9 and 10 the
                    // port, low byte first, followed by the address text up to the checksum byte.
                    // For example 0x90, 0x1F give 144 + 31 * 256 = 8080.
                    if(data[5]==0x00 && data.length >= 12){
                        buffer = data;

                        paras.connectType = buffer[7];
                        paras.useCache = buffer[8];

                        paras.port = ((buffer[9] & 0xFF) + ((buffer[10] & 0xFF) * 256));

                        // The length leaves out the first 11 bytes and the trailing checksum.
                        paras.platformUrl = new String(data, 11, data.length - 12);

                        Log.d(TAG, "连接平台方式:" + paras.connectType+"\r\n"+
                                "是否启用数据缓存:"+paras.useCache+""+
                                paras.port+""+
                                paras.platformUrl);

                        // If an earlier 0x0A reply was waiting for an address, the TCP connection
                        // starts now; otherwise the module is asked to connect using the received
                        // type.
                        if (isReadyConnect){
                            Log.d(TAG, "获取平台地址成功，开始连接...");

                            connToReaderServ();
                            isReadyConnect = false;
                        }else{
                            connectToServ(paras.connectType);
                        }
                    }
                    break;
                case 0x0A:
                    // A successful 0x0A reply does one of three things. It finishes closing, or
                    // sends another command while the socket is up, or starts the TCP connection.
                    // When no platform address is known yet, the connection waits through
                    // isReadyConnect.
                    if(data[5]==0x00){
                        if (bIsCloseDevice){
                            if (usbIoManager!=null && usbIoManager.getState() == State.RUNNING){
                                usbIoManager.stop();
                            }

                            paras.isConnected = 1;
                            if (mCallback!=null){
                                mCallback.updateReaderStatus(paras);
                            }
                        } else if (mSocket!=null && mSocket.isConnected()){
                            byte[] null0x0B = new byte[0];
                            sendUsbSerialCmd(null0x0B);
                        }else{
                            if (paras.platformUrl.length() > 0 && paras.port > 0){
                                Log.d(TAG, "连接平台地址:" +paras.platformUrl+""+paras.port);

                                connToReaderServ();
                                isReadyConnect = false;
                            }else{
                                Log.d(TAG, "无平台地址，准备连接...");
                                isReadyConnect = true;
                            }
                        }
                    }

                    break;
                case 0x0B:

                    buffer = data;
                    int retCode = buffer[5];

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by SerialInputOutputManager when its read thread fails. Stops and drops the manager,
     * closes the port and connection, and clears both static fields so the next openDevice opens
     * them again. It then sets the module status to -2, marks the link as disconnected and closes
     * the server socket.
     */
    @Override
    public void onRunError(Exception e) {
        Log.d(TAG, "onRunError:"+e.toString());
        if (usbIoManager!=null && usbIoManager.getState() == State.RUNNING){
            usbIoManager.stop();
        }
        // The manager is bound to the port closed below; the next command builds one for the new port.
        usbIoManager = null;

        try {
            if (port!=null){
                port.close();
                port = null;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if (mDevConnection!=null){
            mDevConnection.close();
            mDevConnection = null;
        }

        paras.isConnected = 1;
        paras.cat1Status = -2;

        closeSocket();
    }

    public int getConnectionStatus(){
        return sendUsbSerialCmd(new byte[0]);
    }

    /**
     * Puts command byte 0x04 before the data, the same form SocketThread uses to pass server
     * replies back.
     */
    public int writeDataToReader(byte[] data){
        byte[] buffer = new byte[data.length + 1];

        buffer[0] = 0x04;
        System.arraycopy(data, 0, buffer,1, data.length);
        return sendUsbSerialCmd(buffer);
    }

    public int disconnect(){
        byte[] buffer = new byte[0];
        return sendUsbSerialCmd(buffer);
    }

    /**
     * Sends the data behind command byte 0x06.
     */
    public int setLicence(byte[] data){
        byte[] buffer = new byte[data.length + 1];

        buffer[0] = 0x06;
        System.arraycopy(data, 0, buffer,1, data.length);

        return sendUsbSerialCmd(buffer);
    }

    public int getLicence(){
        byte[] buffer = new byte[0];
        return sendUsbSerialCmd(buffer);
    }

    /**
     * Sends the data behind command byte 0x08.
     */
    public int setPlatformParas(byte[] data){
        byte[] buffer = new byte[data.length + 1];

        buffer[0] = 0x08;
        System.arraycopy(data, 0, buffer,1, data.length);

        return sendUsbSerialCmd(buffer);
    }

    /**
     * Its reply is parsed by case 0x09 of onNewData, which stores the platform address and port.
     */
    public int getPlatformParas(){
        byte[] buffer = new byte[0];
        Log.d(TAG, "getPlatformParas");
        return sendUsbSerialCmd(buffer);
    }

    //连接服务器
    public int connToReaderServ(){
        Log.d(TAG, "connToReaderServ bStartFlag:"+bStartFlag);

        if(bStartFlag == false ){
            bStartFlag = true;
            handleDataThread = new Thread(new SocketThread());
            handleDataThread.start();
        }

        return 0;
    }

    /**
     * Stores the callback and reports the current status to it at once; setCallback stores it
     * without that report.
     */
    public int setReaderCallback(ReaderCallback callback) {
        mCallback = callback;
        mCallback.updateReaderStatus(paras);

        return 0;
    }

    /**
     * Sets both connectType and connectionType. With 2 the module connects by itself after a
     * status reply, and any other value makes this class connect over TCP. It also clears
     * bIsCloseDevice so that replies no longer stop the read thread.
     */
    public int setTransferType(int type) {
        bIsCloseDevice = false;
        paras.connectType = paras.connectionType = (byte) type;

        return 0;
    }
    public void setCallback(ReaderCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Runs while bStartFlag is set. It connects to paras.platformUrl and paras.port when needed,
     * then sends each queued card frame to the server and, when a reply is expected, passes it
     * back to the module. Any IOException, including a read timeout after SOCKET_TIME_OUT ms, ends
     * the loop through closeSocket.
     */
    class SocketThread implements Runnable{

        @Override
        public void run() {
            boolean notifyOpen = false;
            long lastTime = 0;//时间
            try {
                while(bStartFlag ){
                    if ( mSocket == null){
                        mSocket = new Socket();
                        // notifyOpen makes openReaderSuccess fire once for a newly created socket
                        // rather than on every pass.
                        notifyOpen = true;
                    }

                    if(mSocket.isConnected() == false){//长连接的socket没有连接上服务器
                        InetSocketAddress socketAddress = new InetSocketAddress(paras.platformUrl,paras.port);
                        mSocket.connect(socketAddress, SOCKET_TIME_OUT);//连接服务器，超时返回

                        mSocket.setSoTimeout(SOCKET_TIME_OUT);//接受数据超时时间

                        mSocket.setTcpNoDelay(true);
                        mSocket.setSendBufferSize(IO_BUFFER_SIZE);
                        mSocket.setReceiveBufferSize(IO_BUFFER_SIZE);

                        inputStream = mSocket.getInputStream();
                        outputStream = mSocket.getOutputStream();

                        Log.d(TAG, "mSocket connect success");

                        // Frames queued before the connection are discarded, and the sector count
                        // starts over.
                        sectorCount = NO_SECTOR;
                        buffers.clear();

                        byte[] buffer = new byte[0];
                        sendUsbSerialCmd(buffer);

                        // 0 marks the link as connected, which lets onNewData queue card frames.
                        paras.isConnected = 0;
                        paras.connectType = 1;

                        if (mCallback!=null) {
                            if (notifyOpen){
                                notifyOpen = false;
                                mCallback.openReaderSuccess();
                            }
                            mCallback.updateReaderStatus(paras);
                        }
                    }

                    // Checks the queue every 10 ms instead of blocking.
                    if(buffers.isEmpty()){//没有读卡数据时，休眠10毫秒
                        SystemClock.sleep(10);
                        continue;
                    }

                    if(mSocket == null || mSocket.isConnected() == false){
                        continue;
                    }

                    //发送数据到平台
                    byte[] buffer =  buffers.poll();
                    boolean isLoop = false;
                    // Frames with 0x15, 0x0D, 0x0E at offsets 5 to 7 are sectors. The first starts
                    // the timer, and the fourth and later always wait for a reply. The second or
                    // third waits only if at least 500 ms have passed since the last timestamp;
                    // otherwise it updates the timestamp. Sectors at 0, 200 and 800 ms give no
                    // wait, no wait, then a wait.
                    if (buffer.length > 7
                            &&buffer[5] ==0x15
                            &&buffer[6]==0x0D
                            &&buffer[7]==0x0E){
                        sectorCount++;
                        if(sectorCount == FIRST_SECTOR_COUNT){
                            lastTime = System.currentTimeMillis();
                        }else if(sectorCount>=LAST_SECTOR_COUNT){
                            isLoop = true;
                        }else{
                            long currentTime = System.currentTimeMillis();
                            if(currentTime - lastTime >= SEND_SECTOR_TO_SERVER_INTERVAL){
                                isLoop = true;
                            }else{
                                lastTime = currentTime;
                            }
                        }
                    }else{
                        // A non-sector frame that follows unanswered sectors first reads and
                        // discards whatever the server has already sent, so the reply read after
                        // this write belongs to this frame.
                        if(sectorCount>=FIRST_SECTOR_COUNT){
                            int len = 0;
                            while ((len = inputStream.read(recvBuf, 0, RECV_FROM_SERVER_BUFFER_SIZE)) != -1) {
                                if (inputStream.available() <= 0) {
                                    break;
                                }
                            }

                            Log.d(TAG, "sectorCount > 0, read before write len:"+len);
                        }

                        sectorCount = 0;
                        isLoop = true;

                    }
                    // Skips the first 5 bytes and the trailing checksum: a 20-byte frame sends
                    // bytes 5 to 18, 14 in all.
                    outputStream.write(buffer, 5, buffer.length-6);
                    outputStream.flush();
                    // Reads until nothing more is available or recvBuf is full, then sends the
                    // bytes to the module behind command 0x04. A read that times out throws, which
                    // closes the socket.
                    if(isLoop){//读取服务器返回结果
                        int len = 0;
                        int total = 0;// each chunk is read in after the ones before it
                        while ((len = inputStream.read(recvBuf, total, RECV_FROM_SERVER_BUFFER_SIZE - total)) != -1) {
                            total += len;
                            if (inputStream.available() <= 0 || total == RECV_FROM_SERVER_BUFFER_SIZE) {
                                if(total > 0){
                                    byte[] recvData = new byte[ total + 1];
                                    recvData[0] = 0x04;
                                    System.arraycopy(recvBuf, 0, recvData, 1, total );
                                    sendUsbSerialCmd(recvData);
                                }
                                break;
                            }
                        }
                    }

                    // After the fourth sector the count starts over.
                    if(sectorCount == LAST_SECTOR_COUNT){
                        sectorCount = 0;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "close socket because of " + e.getMessage());
                closeSocket();
            }
        }
    }

    /**
     * Sends a connection status query every checkInterval ms while bStartFlag is set. The flag is
     * checked again after the sleep, so a stop during the sleep sends nothing.
     */
    class CheckConnStatusThread implements Runnable{

        @Override
        public void run() {
            while (bStartFlag){
                SystemClock.sleep(checkInterval);
                if (!bStartFlag){
                    break;
                }

                Log.d(TAG, "getConnectionStatus in CheckConnStatusThread");
                //获取连接状态
                getConnectionStatus();
            }
        }

    }
    /**
     * Shared teardown for SocketThread errors and onRunError. It clears bStartFlag to stop both
     * worker loops, closes the streams and socket, sends the module a command, and reports the
     * link as disconnected (1).
     */
    private void closeSocket(){
        try {
            bStartFlag = false;
            if (inputStream!=null){
                inputStream.close();
            }

            if (outputStream!=null){
                outputStream.close();
            }

            if (mSocket!=null){
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        byte[] null0x0B = new byte[0];
        sendUsbSerialCmd(null0x0B);

        paras.isConnected = 1;
        if (mCallback!=null){
            mCallback.updateReaderStatus(paras);
        }
    }
}

/*
 * Sends a local file to a device, or fetches one from it and writes it to a local file, using the
 * exchange set up by DataTransfer. The command code given to the constructor picks the direction:
 * 1, 3 and 5 send, while 2, 4, 6 and 11 fetch, and the same code is written into every frame.
 * doRun is a state machine on State. Sending moves from data frames (0) to a file-CRC frame (1) to
 * waiting for the device's OK (2). Fetching sends one request (0), then receives frames (1) until
 * the end frame arrives and the file is written.
 */
package Communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.logging.Level;

/**
 * Transfer souboru na modul a z modulu.
 */
public class DataTransferFile extends DataTransfer {

    String aFileName;
    int aCmd;
    int UpDownCmd;
    /**
     * Total file length: taken from the local file when sending, and from the received header when
     * fetching.
     */
    long FileLen = 0;
    /**
     * Byte offset of the next chunk. When fetching it starts at 1024 * 1024 and is replaced by the
     * offset in each received header.
     */
    int FileDataPos = 0;
    int FileCrc = 0;
    /**
     * 0, 1 and 2 are the doRun steps. -100 marks a local file that could not be read, which makes
     * doRun return true at once.
     */
    int State = 0;
    /**
     * Hides the base field of the same name; the GetAck and SendAck defined here count into this
     * one.
     */
    int GetAckSize = 0;
    /**
     * Time of the last sent CRC frame or received frame; the 30 s timeouts in doRun count from it.
     */
    long SendEndTime = 0;
    long SendStartTime = 0;
    /**
     * Earliest time of the next throttled progress update; see UpdateBar.
     */
    long NextToBar = 0;
    /**
     * Whole file contents. Its backing array is sent from or received into, and its length is
     * written as the file length in headers.
     */
    ByteBuffer FileData = null;

    /**
     * Send codes read the whole file into memory here. Fetch codes only set up counters and times.
     * Any other code leaves State 0 and FileData null.
     */
    public DataTransferFile(String FileName, int Cmd) {
        aFileName = FileName;
        aCmd = Cmd;
        FileLen = 0;
        switch (aCmd) {
            case 1:
            case 3:
            case 5:
                // Send
                File aFile = new File(aFileName);
                FileLen = aFile.length();
                FileData = ByteBuffer.allocate((int) FileLen);
                FileInputStream inFile = null;
                try {
                    inFile = new FileInputStream(aFile);
                    FileChannel inChannel = inFile.getChannel();
                    inChannel.read(FileData);
                    State = 0;
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(DataTransferFile.class.getName()).log(Level.SEVERE, null, ex);
                    // With State -100 the first doRun call returns true, so the cycle ends without
                    // sending a frame.
                    State = -100;
                    barState = StateFailed;
                } finally {
                    if (inFile != null) try { inFile.close(); } catch (IOException ex) { }
                }
                FileDataPos = 0;
                GetAckSize = 0;
                SendStartTime = System.currentTimeMillis();
                NextToBar = SendStartTime + 10;
                break;
            case 2:
            case 4:
            case 6:
            case 11:
                // Get
                FileDataPos = 1024 * 1024;
                State = 0;
                GetAckSize = 0;
                SendStartTime = System.currentTimeMillis();
                SendEndTime = System.currentTimeMillis();
                NextToBar = SendStartTime + 10;
                break;
        }
    }

    @Override
    public void setRemoteNode(int RemoteNode) {
        if (RemoteNode >= 0 && RemoteNode < 247) {
            remoteNode = RemoteNode;
        }
    }

    @Override
    public void preRun() {
    }

    /**
     * Returns true when the transfer has ended, whether it succeeded or not, and false to be
     * called again. statusListener must be set before the transfer runs, because it is called
     * directly here.
     */
    @Override
    public boolean doRun() {
        if (State > -100) {
            if (State == 0) {
                switch (aCmd) {
                    case 1:
                    case 3:
                    case 5:
                        if (FileDataPos == 0) {
                            // Printed once, before the first chunk.
                            statusListener.printMessage(self, "Send File: " + aFileName + "  Len:" + ((FileLen / 1024)) + "kB\r\n");
                        }

                        UpdateBar(true);
                        // Bytes left to send. At zero the data phase is over and the next call
                        // sends the file CRC. Chunks are at most 1024 bytes, so a 2500-byte file
                        // goes as 1024, 1024 and 452.
                        int TxLen = (int) (FileLen - FileDataPos);
                        if (TxLen <= 0) {
                            State++;
                            UpdateBar(false);
                            break;
                        }
                        if (TxLen > 1024) {
                            TxLen = 1024;
                        }
                        // Header layout: length at 0, frame type at 4, two CRC shorts at 8 and 10,
                        // file offset at 12, payload length at 16, file length at 20 and command
                        // at 24, with the payload from 28. A full chunk makes a 1052-byte frame.
                        ByteBuffer TxData = ByteBuffer.allocate(TxLen + 28); // 1kB data
                        TxData.position(28);
                        FileData.position(FileDataPos);
                        FileData.get(TxData.array(), 28, TxLen);
                        TxData.position(0);

                        TxData.putInt(CDef.swap(TxData.array().length));
                        TxData.putInt(CDef.swap(1));
                        // Both CRC fields stay zero while the CRC is computed over the whole
                        // frame, then both are overwritten with it; the receiving code below
                        // checks the same way.
                        TxData.putShort((short) 0);
                        TxData.putShort((short) 0);
                        TxData.position(12);
                        TxData.putInt(CDef.swap(FileDataPos));
                        TxData.putInt(CDef.swap(TxLen));
                        TxData.putInt(CDef.swap(FileData.array().length));
                        TxData.putInt(CDef.swap(aCmd));

                        //Vypočti CRC
                        int MdbCrc = getCrc(TxData, 0, TxData.array().length);
                        TxData.position(8);
                        TxData.putShort(CDef.swap((short) (MdbCrc & 0xffff)));
                        TxData.putShort(CDef.swap((short) (MdbCrc & 0xffff)));

                        //Odesli data
                        send(TxData.array());

                        // The offset advances before the ack wait, and a failed wait ends the
                        // transfer.
                        FileDataPos += TxLen;
                        if (!GetAck(TxData.array().length)) {
                            return true;
                        }
                        break;
                    case 2:
                    case 4:
                    case 6:
                    case 11:
                        if (FileDataPos == 0) {
                            statusListener.printMessage(self, "Get File: " + aFileName + "\r\n");
                        }
                        UpdateBar(true);
                        // The request carries no payload, so its payload-length and file-length
                        // fields are both 0, and State always advances after this one frame.
                        TxLen = 0;
                        TxData = ByteBuffer.allocate(TxLen + 28);
                        TxData.position(28);
                        TxData.position(0);
                        TxData.putInt(CDef.swap(TxData.array().length));
                        TxData.putInt(CDef.swap(1));
                        TxData.putShort((short) 0);
                        TxData.putShort((short) 0);
                        TxData.position(12);
                        TxData.putInt(CDef.swap(FileDataPos));
                        TxData.putInt(CDef.swap(TxLen));
                        TxData.putInt(CDef.swap(TxLen));
                        TxData.putInt(CDef.swap(aCmd));

                        //Vypočti CRC
                        MdbCrc = getCrc(TxData, 0, TxData.array().length);
                        TxData.position(8);
                        TxData.putShort(CDef.swap((short) (MdbCrc & 0xffff)));
                        TxData.putShort(CDef.swap((short) (MdbCrc & 0xffff)));

                        //Odesli data
                        send(TxData.array());
                        if (TxLen <= 0) {
                            State++;
                            UpdateBar(false);
                            break;
                        }
                        return false;
                }
            } else if (State == 1) {
                switch (aCmd) {
                    case 1:
                    case 3:
                    case 5:
                        //  Send File to S10
                        int TxLen = 2;
                        ByteBuffer TxData = ByteBuffer.allocate(TxLen + 28);

                        FileCrc = getCrc(FileData, 0, FileData.array().length);
                        TxData.position(28);
                        TxData.putShort(CDef.swap((short) (FileCrc & 0xffff)));

                        TxData.position(0);

                        TxData.putInt(CDef.swap(TxData.array().length));
                        TxData.putInt(CDef.swap(3));
                        TxData.putShort((short) 0);
                        TxData.putShort((short) 0);
                        TxData.position(12);
                        TxData.putInt(CDef.swap(FileDataPos));
                        TxData.putInt(CDef.swap(TxLen));
                        TxData.putInt(CDef.swap(FileData.array().length));
                        TxData.putInt(CDef.swap(aCmd));

                        //Vypočti CRC
                        int MdbCrc = getCrc(TxData, 0, TxData.array().length);
                        TxData.position(8);
                        TxData.putShort(CDef.swap((short) (MdbCrc & 0xffff)));
                        TxData.putShort(CDef.swap((short) (MdbCrc & 0xffff)));

                        //Odesli data
                        send(TxData.array());
                        SendEndTime = System.currentTimeMillis();
                        UpdateBar(false);

                        // GetAck returns true without waiting while the running count stays at or
                        // below 2048; otherwise State advances only once the device sends Ack.
                        if (!GetAck(TxData.array().length)) {
                            return true;
                        }
                        State++;
                        break;

                    case 2:
                    case 4:
                    case 6:
                    case 11:
                        //  Get File from S10
                        byte[] tmpArray = recv(28, 250);
                        if (tmpArray != null) {
                            ByteBuffer Head = ByteBuffer.wrap(tmpArray);
                            SendEndTime = System.currentTimeMillis();

                            Head.position(0);
                            int RxLen = CDef.swap(Head.getInt()); //Čtu délku
                            // The frame length includes the header, so the range 28 to 4096 allows
                            // payloads of 0 to 4068 bytes.
                            if (RxLen < 28 || RxLen > 4096) {
                                //Osetri chyby
                                statusListener.printMessage(self, "   !!! RxLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
                                UpdateBar(false);
                                return true;
                            }

                            RxLen -= 28;
                            ByteBuffer RxData = ByteBuffer.allocate(RxLen + 28);
                            RxData.position(0);
                            Head.position(0);
                            RxData.put(Head);
                            RxData.position(28);

                            // The payload may take up to 10 s to arrive.
                            byte[] RxBf = recv(RxLen, 10000);
                            if (RxBf == null) {
                                statusListener.printMessage(self, "   !!! DataLen error. !!! RxLen: " + RxLen + " !!!!\r\n");
                                UpdateBar(false);
                                return true;
                            }
                            RxData.put(RxBf);

                            //Update CRC
                            int GetCrc = CDef.swap(RxData.getShort(8)) & 0xffff;
                            RxData.position(8); //CRC offset
                            RxData.putShort((short) 0);
                            RxData.putShort((short) 0);

                            //Vypočti CRC
                            MdbCrc = getCrc(RxData, 0, RxData.array().length);
                            if (GetCrc != MdbCrc) {
                                //Osetri chybu CRC
                                statusListener.printMessage(self, "   !!! CRC error. !!! GetCrc: " + GetCrc + " !!!!\r\n");
                                UpdateBar(false);
                                return true;
                            }

                            // The sender's offset, file length and command replace the local
                            // values.
                            FileDataPos = CDef.swap(RxData.getInt(12));
                            FileLen = CDef.swap(RxData.getInt(20));
                            UpDownCmd = CDef.swap(RxData.getInt(24));

                            switch (UpDownCmd) {
                                case 2:
                                case 4:
                                case 6:
                                case 11:
                                    // The buffer is allocated by the frame at offset 0. A frame at
                                    // another offset that comes first finds FileData null and
                                    // fails below.
                                    if (FileDataPos == 0) {
                                        if (FileLen < 0) {
                                            //Osetri chybu FileLen
                                            statusListener.printMessage(self, "   !!! FileLen error. !!! FileLen: " + FileLen + " !!!!\r\n");
                                            UpdateBar(false);
                                            return true;
                                        }
                                        FileData = ByteBuffer.allocate((int) FileLen); // Alokuj vyrovnávací paměť
                                    }

                                    if (FileData == null || FileDataPos < 0) {
                                        //Osetri chybu FileData
                                        statusListener.printMessage(self, "   !!! FileLen error. !!! DataPos: " + FileDataPos + " !!!!\r\n");
                                        UpdateBar(false);
                                        return true;
                                    }

                                    // The long cast keeps a large offset plus payload from
                                    // overflowing int before the bounds check.
                                    if ((long) FileDataPos + RxLen > FileData.array().length) {
                                        //Osetri chybu FileData
                                        statusListener.printMessage(self, "   !!! FileLen error. !!! FileLen: " + (FileData.array().length) + "  DataLen: " + (FileDataPos + RxLen) + " !!!!\r\n");
                                        UpdateBar(false);
                                        return true;
                                    }

                                    FileData.position(FileDataPos);
                                    FileData.put(RxBf); // Přidej do Bufferu
                                    SendEndTime = System.currentTimeMillis();
                                    UpdateBar(true); // Progress

                                    // Only command 2 answers with acks: one for every 2048 payload
                                    // bytes received, as counted by SendAck.
                                    if (UpDownCmd == 2) {
                                        SendAck(RxLen);
                                    }
                                    break;

                                // Command 3 in the header ends the transfer. The buffer is taken
                                // as complete, and the CRC in the 2-byte payload is compared with
                                // getCrc over the received data.
                                case 3:
                                    //  Get File Crc from S10
                                    FileDataPos = FileData.array().length;

                                    statusListener.printMessage(self, "Data length: " + FileDataPos + " bytes\r\n");

                                    // Command 11 skips the file CRC check by setting both values
                                    // to 0, so the file is always written.
                                    if (aCmd == 11) {
                                        GetCrc = 0;
                                        MdbCrc = 0;
                                    } else {
                                        GetCrc = CDef.swap(RxData.getShort(28)) & 0xffff;
                                        MdbCrc = getCrc(FileData, 0, FileData.array().length); //Vypočti CRC pro data
                                    }

                                    if (MdbCrc == GetCrc) {
                                        // Success returns true from inside the try block; a write
                                        // failure falls through to the error message below.
                                        try (FileChannel FOut = new FileOutputStream(aFileName).getChannel()) {
                                            FileData.position(0);
                                            FOut.write(FileData);
                                            statusListener.printMessage(self, "The data written to the " + aFileName + " file\r\n");
                                            UpdateBar(false);
                                            return true;
                                        } catch (FileNotFoundException ex) {
                                            java.util.logging.Logger.getLogger(DataTransferFile.class.getName()).log(Level.SEVERE, null, ex);
                                        } catch (IOException ex) {
                                            java.util.logging.Logger.getLogger(DataTransferFile.class.getName()).log(Level.SEVERE, null, ex);
                                        }
                                        //Osetri chybu zapisu
                                        statusListener.printMessage(self, "   !!! File write error. !!! FileName: " + aFileName + " !!!!\r\n");
                                        return true;
                                    } else {
                                        //Osetri chybu CRC f
                                        statusListener.printMessage(self, "   !!! File CRC error. !!! GetFileCrc: " + GetCrc + " !!!!\r\n");
                                        UpdateBar(false);
                                        return true;
                                    }
                            }
                        }
                        // Fails once nothing valid has been received for 30 s since SendEndTime
                        // was last set.
                        if (SendEndTime + 30000 < System.currentTimeMillis()) {
                            statusListener.printMessage(self, "   !!! Transfer break. !!! Timeout error !!!!\r\n");
                            UpdateBar(false);
                            return true;
                        }
                        break;
                }
            } else if (State == 2) {
                switch (aCmd) {
                    case 1:
                    case 3:
                    case 5:
                        // Čtu CRC
                        byte[] msg = recv(6, 250);
                        if (msg != null) {
                            if (msg[3] == 'O' && msg[4] == 'K') {
                                statusListener.printMessage(self, "Transfer finished. CRC OK\r\n");
                            } else {
                                statusListener.printMessage(self, "   !!! Transfer finished. !!! CRC Error !!!!\r\n");
                            }
                            UpdateBar(false);
                            return true;
                        }
                        if (SendEndTime + 30000 < System.currentTimeMillis()) {
                            statusListener.printMessage(self, "   !!! Transfer break. !!! Timeout error !!!!\r\n");
                            UpdateBar(false);
                            return true;
                        }
                        UpdateBar(true);
                        return false;
                    case 2:
                    case 4:
                    case 6:
                        State++;
                        break;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Same counting as the base GetAck, but it waits up to 10 s and reads through recv with 250 ms
     * per attempt, which also ends the transfer if the connection drops.
     */
    @Override
    public boolean GetAck(int Len) {
        Long ExitTo = System.currentTimeMillis() + 10000;
        GetAckSize += Len;
        if (GetAckSize <= 2048) {
            return true;
        }
        GetAckSize = 0;
        for (;;) {
            try {
                Thread.sleep(3);
            } catch (InterruptedException ex) {
                java.util.logging.Logger.getLogger(DataTransferFile.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (ExitTo < System.currentTimeMillis()) {
                return false;
            }
            byte[] msg = recv(3, 250);
            if (msg == null) {
                continue;
            }
            if (msg[0] == 'A' && msg[1] == 'c' && msg[2] == 'k') {
                return true;
            }
            GetAckSize = 0;
        }
    }

    /**
     * Counts received payload bytes and sends the three bytes Ack once the count reaches 2048,
     * then restarts from 0. With 1024-byte payloads an Ack goes out after every second frame. It
     * always returns true.
     */
    public boolean SendAck(int Len) {
        GetAckSize += Len;
        if (GetAckSize < 2048) {
            return true;
        }
        GetAckSize = 0;
        //Odesli data
        ByteBuffer TxData = ByteBuffer.allocate(3);
        TxData.position(0);
        TxData.put((byte) 'A');
        TxData.put((byte) 'c');
        TxData.put((byte) 'k');

        send(TxData.array());
        return true;
    }

    /**
     * With useTo true, updates are throttled to one every 150 ms; false forces one now by moving
     * NextToBar into the past. Speed is kilobytes per second since SendStartTime: 512000 bytes
     * after 2000 ms gives 500 kB over 2 s, or 250. The percentage is FileDataPos over FileLen, so
     * 2048 of 4096 gives 50.
     */
    public void UpdateBar(boolean useTo) {
        if (useTo == false) {
            NextToBar = System.currentTimeMillis() - 1;
        }
        if (NextToBar < System.currentTimeMillis()) {
            NextToBar = System.currentTimeMillis() + 150;
            long lTmp = System.currentTimeMillis() - SendStartTime;
            float fSpeed = 1000f * (((float) FileDataPos / 1024f) / (float) lTmp);
            float fTime = lTmp / 1000f;
            DecimalFormat df = new DecimalFormat("0.0");
            String sTmp = "Transfer: " + df.format(fTime) + " s   " + df.format(fSpeed) + " kb/s";
            statusListener.setStat(self, 100f * (float) FileDataPos / (float) FileLen, sTmp);
        }
    }

}

/*
 * Declares a set of native functions for a card reached through a loaded native library and drives
 * them from an interactive console menu. The static initializer loads the library, the native
 * declarations bind to it, and main loops: it reads a menu number, prompts for any arguments,
 * calls one native method on a fresh instance and prints the result. A card is opened with option
 * 1 and chosen with option 23. A typed 0 or a failed open ends the loop.
 */
package k8055n;

import java.util.Scanner;

public class K8055N
{
    /**
     * Runs once when the class is initialized, before any native method can be called. If the
     * library cannot be found or linked, System.loadLibrary throws UnsatisfiedLinkError and none
     * of the native methods are usable.
     */
    static
    {
        System.loadLibrary("K8055NW_x64");
    }

    /**
     * The class declares no fields, so instances carry no Java state. Anything that persists
     * between calls, such as which card is open or current, has to live on the native side, which
     * is why main can build a new instance for every call.
     */
    public K8055N()
    {

    }

    /**
     * The bodies of all native methods come from the loaded library. main treats a result of zero
     * or more as success and singles out -10 as a separate failure.
     */
    public native int OpenDevice(int CardAddress);

    public native void CloseDevice();

    /**
     * Fills the caller's array in place. main passes a two-element array and reads element 0 as
     * channel 1 and element 1 as channel 2.
     */
    public native void ReadAllAnalog(int[] ad);

    public native int ReadAnalogChannel(int Channel);

    public native void OutputAnalogChannel(int channel, int data);

    public native void OutputAllAnalog(int data1, int data2);

    public native void ClearAnalogChannel(int channel);

    public native void ClearAllAnalog();

    public native void SetAnalogChannel(int channel);

    public native void SetAllAnalog();

    public native void SetAllDigital();

    public native void ClearAllDigital();

    public native void ClearDigitalChannel(int channel);

    public native void SetDigitalChannel(int channel);

    public native boolean ReadDigitalChannel(int channel);

    public native void WriteAllDigital(int data);

    public native int ReadAllDigital();

    public native int ReadCounter(int counterNr);

    public native void ResetCounter(int counterNr);

    public native void SetCounterDebounceTime(int counterNr, int debounceTime);

    /**
     * main reads the result as four packed bytes, most significant first.
     */
    public native int Version();

    /**
     * main reads the result as a bitmask in which bits 0 to 3 stand for card addresses 0 to 3.
     */
    public native int SearchDevices();

    public native int SetCurrentDevice(int CardAddress);

    public native int ReadBackDigitalOut();

    public native void ReadBackAnalogOut(int[] ad);

    public native void SetPWM(int channel, int dataPWM, int freq);

    public static void main(String args[])
    {
        // nextInt throws InputMismatchException on non-numeric input and NoSuchElementException
        // when input ends. Neither is caught, so either one ends the program.
        Scanner reader = new Scanner(System.in);
        // These are declared once outside the loop and reused by many cases. Each case assigns
        // what it reads before using it, and h keeps only the last OpenDevice result.
        int Data, Channel, CounterNr, DebounceTime, h = -1;
        int sel = 0;
        int CardAddress = 0;
        // Both arrays have two elements because the analog read and readback calls print exactly
        // two channels. The same arrays are refilled on each use.
        int[] DataIn = new int[2];
        int[] DataOut = new int[2];
        boolean state;

        // A do-while shows the menu at least once. The loop ends only when sel is 0, either typed
        // by the user or forced after a failed open.
        do
        {
            System.out.println("Select function:\n1: OpenDevice\n2: CloseDevice\n3: ReadAllAnalog\n4: ReadAnalogChannel\n5: OutputAnalogChannel\n" +
                                "6: OutputAllAnalog\n7: ClearAnalogChannel\n8: ClearAllAnalog\n9: SetAnalogChannel\n" +
                                "10: SetAllAnalog\n11: SetAllDigital\n12: ClearAllDigital\n13: ClearDigitalChannel\n" +
                                "14: SetDigitalChannel\n15: ReadDigitalChannel\n16: WriteAllDigital\n17: ReadAllDigital\n18: ReadCounter\n" +
                                "19: ResetCounter\n20: SetCounterDebounceTime\n21: Version\n22: SearchDevices\n23: SetCurrentDevice\n" + 
                                "24: ReadBackDigitalOut\n25: ReadBackAnalogOut\n26: SetPWM\n0: Exit");
            sel = reader.nextInt();

            switch(sel)
            {
                // Leaves sel at 0, so the do-while condition stops the loop.
                case 0:
                    break;

                case 1:
                    // The ranges in the prompts are advice only. No case checks its input in Java,
                    // so out-of-range numbers go straight to the native call.
                    System.out.println("Enter the card address [0..3].");
                    CardAddress = reader.nextInt();

                    h = new K8055N().OpenDevice(CardAddress);
                    // A result of -10 prints its own message and then, being negative, also
                    // reaches the else branch below, so both messages appear.
                    if(h==-10)
                    {
                        System.out.println("Library K8055D.DLL not found.");
                    }
                    if(h>=0)
                    {
                        System.out.println("Card "+CardAddress+" opened.");
                    }
                    else
                    {
                        System.out.println("Card "+CardAddress+" not found.");
                        // Forcing sel to 0 makes the while condition fail, so any negative open
                        // result ends the program instead of returning to the menu.
                        sel=0;
                    }
                    break;

                case 2:
                    new K8055N().CloseDevice();
                    break;

                case 3:
                    new K8055N().ReadAllAnalog(DataIn);
                    System.out.println("Analog Ch1 = "+DataIn[0]);
                    System.out.println("Analog Ch2 = "+DataIn[1]);
                    break;

                case 4:
                    System.out.println("Enter analog channel number [1..2].");
                    Channel = reader.nextInt();

                    Data = new K8055N().ReadAnalogChannel(Channel);
                    System.out.println("Analog Ch"+Channel+" = " + Data);
                    break;

                case 5:
                    System.out.println("Enter analog channel number [1..2].");
                    Channel = reader.nextInt();

                    System.out.println("Enter data to output [0..255].");
                    Data = reader.nextInt();

                    new K8055N().OutputAnalogChannel(Channel, Data);
                    break;

                case 6:
                    // Declarations inside a switch stay in scope for the rest of the switch block,
                    // but each such variable is assigned within its own case before use.
                    int Data1, Data2;
                    System.out.println("Enter data to output Ch1 [0..255].");
                    Data1 = reader.nextInt();
                    
                    System.out.println("Enter data to output Ch2 [0..255].");
                    Data2 = reader.nextInt();

                    new K8055N().OutputAllAnalog(Data1, Data2);
                    break;

                case 7:
                    System.out.println("Enter analog channel number to clear [1..2].");
                    Channel = reader.nextInt();

                    new K8055N().ClearAnalogChannel(Channel);
                    break;

                case 8:
                    new K8055N().ClearAllAnalog();
                    break;

                case 9:
                    System.out.println("Enter analog channel number to set [1..2].");
                    Channel = reader.nextInt();

                    new K8055N().SetAnalogChannel(Channel);
                    break;

                case 10:
                    new K8055N().SetAllAnalog();
                    break;

                case 11:
                    new K8055N().SetAllDigital();
                    break;

                case 12:
                    new K8055N().ClearAllDigital();
                    break;

                case 13:
                    System.out.println("Enter digital channel to clear [1..8].");
                    Channel = reader.nextInt();

                    new K8055N().ClearDigitalChannel(Channel);
                    break;

                case 14:
                    System.out.println("Enter digital channel to set [1..8].");
                    Channel = reader.nextInt();

                    new K8055N().SetDigitalChannel(Channel);
                    break;

                case 15:
                    System.out.println("Enter digital channel to read [1..5].");
                    Channel = reader.nextInt();

                    state = new K8055N().ReadDigitalChannel(Channel);
                    System.out.println("Digital Ch"+Channel+" = " + state);
                    break;

                case 16:
                    System.out.println("Enter data to output [0..255].");
                    Data = reader.nextInt();

                    new K8055N().WriteAllDigital(Data);
                    break;

                case 17:
                    Data = new K8055N().ReadAllDigital();
                    System.out.println("Digital input data = " + Data);
                    break;

                case 18:
                    System.out.println("Enter counter to read [1..2].");
                    CounterNr = reader.nextInt();

                    Data = new K8055N().ReadCounter(CounterNr);
                    System.out.println("Counter "+CounterNr+" value is: " + Data);
                    break;

                case 19:
                    System.out.println("Enter counter to reset [1..2].");
                    CounterNr = reader.nextInt();

                    new K8055N().ResetCounter(CounterNr);
                    break;

                case 20:
                    System.out.println("Enter counter to set debounce time [1..2].");
                    CounterNr = reader.nextInt();

                    System.out.println("Enter debounce time in milliseconds [0..5000].");
                    DebounceTime = reader.nextInt();

                    new K8055N().SetCounterDebounceTime(CounterNr, DebounceTime);
                    break;

                case 21:
		            int ver;
                    ver = new K8055N().Version();
                    // Unpacks four bytes from the int, most significant first. For ver =
                    // 0x04030201, the shifts and 0xFF masks give 4, 3, 2 and 1, printed as
                    // 4.3.2.1.
                    System.out.println("DLL Version: " + (ver>>24) + "." + ((ver>>16)&0xFF) + "." + ((ver>>8)&0xFF) + "." + (ver&0xFF));
                    break;
                    
                case 22:
                    int cards;
                    cards = new K8055N().SearchDevices();
                    
                    // Zero means no bit is set. Otherwise the four tests below are independent, so
                    // several addresses can be reported: cards = 5 (binary 0101) prints addresses
                    // 0 and 2.
                    if(cards==0)
                    {
                        System.out.println("No devices was found.");
                    }
                    
                    if((cards&1)>0)
                    {
                       System.out.println("Card address 0 was found.");
                    }
                    if((cards&2)>0)
                    {
                       System.out.println("Card address 1 was found.");
                    }
                    if((cards&4)>0)
                    {
                       System.out.println("Card address 2 was found.");
                    }
                    if((cards&8)>0)
                    {
                       System.out.println("Card address 3 was found.");
                    }
                    break;

                case 23:
                    System.out.println("Enter device address [0..3].");
                    CardAddress = reader.nextInt();

                    new K8055N().SetCurrentDevice(CardAddress);
                    break;

                case 24:
                    int DigitalOut;
                    DigitalOut = new K8055N().ReadBackDigitalOut();
                    System.out.println("Digital output data = " + DigitalOut);
                    break;

                case 25:
                    // Uses DataOut rather than DataIn, so a readback does not overwrite the last
                    // analog input values.
                    new K8055N().ReadBackAnalogOut(DataOut);
                    System.out.println("Analog Ch1 = "+DataOut[0]);
                    System.out.println("Analog Ch2 = "+DataOut[1]);
                    break;

                case 26:
                    System.out.println("Enter PWM channel to set [1..2].");
                    Channel = reader.nextInt();

                    System.out.println("Enter PWM duty cycle value [0..255].");
                    Data = reader.nextInt();

                    // The frequency is sent as a selector of 1, 2 or 3, not in hertz. The prompt
                    // lists the rate each selector picks.
                    System.out.println("Select PWM frequency [1: 2929.68 Hz, 2: 11718.75 Hz, 3: 46875 Hz].");
                    int Freq = reader.nextInt();

                    new K8055N().SetPWM(Channel, Data, Freq);
                    break;

                // Numbers outside 0..26 do nothing, and because sel is non-zero the menu is shown
                // again.
                default:
                    break;
            }
        }while(sel != 0);
    }
}

/*
 * Stand-in for usb100, the native side of the USB audio driver (au.id.jms.usbaudio), which is not
 * served here. DabService loads it with System.loadLibrary("usb100"); this library only answers
 * the load with the JNI version it needs (JNI_VERSION_1_6). Built with gcc -shared -fPIC.
 */

int JNI_OnLoad(void *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    return 0x00010006;
}

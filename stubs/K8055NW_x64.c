/*
 * Stand-in for the USB I/O card and its native library K8055NW_x64, for machines that have
 * neither; the real library on java.library.path replaces it. It simulates cards 0..3 in memory
 * for the life of the process. The plugged-in cards are the bit mask in the environment variable
 * K8055N_CARDS (bit n = address n); unset, card 0 alone. The inputs are wired back from the
 * outputs, as on a loop-back test rig: digital input n reads digital output n, analog input n
 * reads analog output n, and counters 1 and 2 count rising edges of digital inputs 1 and 2.
 */
#include <jni.h>
#include <stdlib.h>
#include <time.h>

/* 1.0.0.0, one byte a part, the major part in the top byte. */
#define STUB_VERSION 0x01000000

struct card
{
    int open;
    unsigned char digital;
    unsigned char analog[2];
    int freq[2];
    int counter[2];
    int debounce[2];
    long long lastCount[2];
};

static struct card cards[4];

/* The open current card, or NULL: without one, calls change nothing and reads give -1. */
static struct card *current;

static int plugged(void)
{
    const char *mask = getenv("K8055N_CARDS");
    return mask ? atoi(mask) & 15 : 1;
}

static int in_range(int n, int last)
{
    return n >= 1 && n <= last;
}

static long long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* Sets, then clears, bits of the digital outputs. A rising edge of output (so input) 1 or 2 is
 * counted unless it comes sooner after the last counted one than the counter's debounce time. */
static void write_digital(int set, int clear)
{
    if (!current)
    {
        return;
    }
    int data = (current->digital | set) & ~clear;
    int rising = data & ~current->digital;
    long long now = now_ms();
    for (int i = 0; i < 2; i++)
    {
        if ((rising >> i & 1) && now - current->lastCount[i] >= current->debounce[i])
        {
            current->counter[i]++;
            current->lastCount[i] = now;
        }
    }
    current->digital = data;
}

static int digital_bit(int channel)
{
    return in_range(channel, 8) ? 1 << (channel - 1) : 0;
}

static void write_analog(int channel, int data)
{
    if (current && in_range(channel, 2))
    {
        current->analog[channel - 1] = data;
    }
}

static void read_analog(JNIEnv *env, jintArray ad)
{
    jint data[2] = {-1, -1};
    if (current)
    {
        data[0] = current->analog[0];
        data[1] = current->analog[1];
    }
    (*env)->SetIntArrayRegion(env, ad, 0, 2, data);
}

JNIEXPORT jint JNICALL Java_k8055n_K8055N_OpenDevice(JNIEnv *env, jobject self, jint CardAddress)
{
    if (CardAddress < 0 || CardAddress > 3 || !(plugged() >> CardAddress & 1))
    {
        return -1;
    }
    cards[CardAddress].open = 1;
    current = &cards[CardAddress];
    return CardAddress;
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_CloseDevice(JNIEnv *env, jobject self)
{
    for (int i = 0; i < 4; i++)
    {
        cards[i].open = 0;
    }
    current = NULL;
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_ReadAllAnalog(JNIEnv *env, jobject self, jintArray ad)
{
    read_analog(env, ad);
}

JNIEXPORT jint JNICALL Java_k8055n_K8055N_ReadAnalogChannel(JNIEnv *env, jobject self, jint Channel)
{
    return !current ? -1 : in_range(Channel, 2) ? current->analog[Channel - 1] : 0;
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_OutputAnalogChannel(JNIEnv *env, jobject self, jint channel, jint data)
{
    write_analog(channel, data);
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_OutputAllAnalog(JNIEnv *env, jobject self, jint data1, jint data2)
{
    write_analog(1, data1);
    write_analog(2, data2);
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_ClearAnalogChannel(JNIEnv *env, jobject self, jint channel)
{
    write_analog(channel, 0);
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_ClearAllAnalog(JNIEnv *env, jobject self)
{
    write_analog(1, 0);
    write_analog(2, 0);
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_SetAnalogChannel(JNIEnv *env, jobject self, jint channel)
{
    write_analog(channel, 255);
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_SetAllAnalog(JNIEnv *env, jobject self)
{
    write_analog(1, 255);
    write_analog(2, 255);
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_SetAllDigital(JNIEnv *env, jobject self)
{
    write_digital(255, 0);
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_ClearAllDigital(JNIEnv *env, jobject self)
{
    write_digital(0, 255);
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_ClearDigitalChannel(JNIEnv *env, jobject self, jint channel)
{
    write_digital(0, digital_bit(channel));
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_SetDigitalChannel(JNIEnv *env, jobject self, jint channel)
{
    write_digital(digital_bit(channel), 0);
}

JNIEXPORT jboolean JNICALL Java_k8055n_K8055N_ReadDigitalChannel(JNIEnv *env, jobject self, jint channel)
{
    return current && in_range(channel, 5) && (current->digital >> (channel - 1) & 1);
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_WriteAllDigital(JNIEnv *env, jobject self, jint data)
{
    write_digital(data, ~data);
}

JNIEXPORT jint JNICALL Java_k8055n_K8055N_ReadAllDigital(JNIEnv *env, jobject self)
{
    return current ? current->digital & 31 : -1;
}

JNIEXPORT jint JNICALL Java_k8055n_K8055N_ReadCounter(JNIEnv *env, jobject self, jint counterNr)
{
    return !current ? -1 : in_range(counterNr, 2) ? current->counter[counterNr - 1] : 0;
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_ResetCounter(JNIEnv *env, jobject self, jint counterNr)
{
    if (current && in_range(counterNr, 2))
    {
        current->counter[counterNr - 1] = 0;
    }
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_SetCounterDebounceTime(JNIEnv *env, jobject self, jint counterNr, jint debounceTime)
{
    if (current && in_range(counterNr, 2))
    {
        current->debounce[counterNr - 1] = debounceTime;
    }
}

JNIEXPORT jint JNICALL Java_k8055n_K8055N_Version(JNIEnv *env, jobject self)
{
    return STUB_VERSION;
}

JNIEXPORT jint JNICALL Java_k8055n_K8055N_SearchDevices(JNIEnv *env, jobject self)
{
    return plugged();
}

JNIEXPORT jint JNICALL Java_k8055n_K8055N_SetCurrentDevice(JNIEnv *env, jobject self, jint CardAddress)
{
    if (CardAddress < 0 || CardAddress > 3 || !cards[CardAddress].open)
    {
        return -1;
    }
    current = &cards[CardAddress];
    return CardAddress;
}

JNIEXPORT jint JNICALL Java_k8055n_K8055N_ReadBackDigitalOut(JNIEnv *env, jobject self)
{
    return current ? current->digital : -1;
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_ReadBackAnalogOut(JNIEnv *env, jobject self, jintArray ad)
{
    read_analog(env, ad);
}

JNIEXPORT void JNICALL Java_k8055n_K8055N_SetPWM(JNIEnv *env, jobject self, jint channel, jint dataPWM, jint freq)
{
    write_analog(channel, dataPWM);
    if (current && in_range(channel, 2))
    {
        current->freq[channel - 1] = freq;
    }
}

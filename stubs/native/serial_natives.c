/*
 * Stand-in for the device's native serial layer: the natives of ej.serial.SerialConnectionNatives and of the
 * ej.sni.NativeResource stand-in, in JNI over POSIX termios. The JVM loads it as an agent
 * (-agentpath:target/libserialnatives.so), so no Java code loads it, as on a device where the natives are linked
 * into the firmware.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <unistd.h>

/* Error codes of ej.serial.SerialIOExceptions. */
#define GENERIC 0
#define UNSUPPORTED_CONFIG 1

/* Values of SerialConnection's PARITY_ and STOPBITS_ constants. */
#define PARITY_NONE 0
#define PARITY_ODD 1
#define STOPBITS_1 0
#define STOPBITS_2 2

/* How long a read waits in poll before it looks again whether its connection was closed, in milliseconds. */
#define READ_POLL_MS 100

/* The descriptor of each id, -1 once closed. An id is an index that is never reused. */
static int *descriptors;
static int count, capacity;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const struct {
	int rate;
	speed_t speed;
} SPEEDS[] = { { 50, B50 }, { 75, B75 }, { 110, B110 }, { 134, B134 }, { 150, B150 }, { 200, B200 },
		{ 300, B300 }, { 600, B600 }, { 1200, B1200 }, { 1800, B1800 }, { 2400, B2400 }, { 4800, B4800 },
		{ 9600, B9600 }, { 19200, B19200 }, { 38400, B38400 }, { 57600, B57600 }, { 115200, B115200 },
		{ 230400, B230400 }, { 460800, B460800 }, { 500000, B500000 }, { 576000, B576000 },
		{ 921600, B921600 }, { 1000000, B1000000 }, { 1152000, B1152000 }, { 1500000, B1500000 },
		{ 2000000, B2000000 }, { 2500000, B2500000 }, { 3000000, B3000000 }, { 3500000, B3500000 },
		{ 4000000, B4000000 } };

static const tcflag_t CHARACTER_SIZES[] = { CS5, CS6, CS7, CS8 };

static void throw_native(JNIEnv *env, int code, const char *message) {
	jclass type = (*env)->FindClass(env, "ej/sni/NativeIOException");
	if (type == NULL) {
		return;
	}
	jmethodID constructor = (*env)->GetMethodID(env, type, "<init>", "(ILjava/lang/String;)V");
	jstring text = (*env)->NewStringUTF(env, message);
	if (constructor != NULL && text != NULL) {
		(*env)->Throw(env, (jthrowable) (*env)->NewObject(env, type, constructor, code, text));
	}
}

/* Throws GENERIC with what the system says of errno. */
static void throw_errno(JNIEnv *env, const char *what) {
	char message[512];
	snprintf(message, sizeof message, "%s: %s", what, strerror(errno));
	throw_native(env, GENERIC, message);
}

/* Returns the descriptor of an id, or -1 if it is closed or unknown. */
static int descriptor(int id) {
	pthread_mutex_lock(&lock);
	int fd = id >= 0 && id < count ? descriptors[id] : -1;
	pthread_mutex_unlock(&lock);
	return fd;
}

/* Closes an id; a closed id does nothing. This is the function that getCloseFunction gives. */
static int close_connection(int id) {
	pthread_mutex_lock(&lock);
	int fd = id >= 0 && id < count ? descriptors[id] : -1;
	if (fd >= 0) {
		descriptors[id] = -1;
	}
	pthread_mutex_unlock(&lock);
	return fd >= 0 ? close(fd) : 0;
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
	return 0;
}

JNIEXPORT void JNICALL Java_ej_serial_SerialConnectionNatives_init(JNIEnv *env, jclass type) {
	/* The table of descriptors needs nothing before the first open. */
}

JNIEXPORT jint JNICALL Java_ej_serial_SerialConnectionNatives_open(JNIEnv *env, jclass type, jbyteArray portName) {
	jsize length = (*env)->GetArrayLength(env, portName);
	char path[length + 1];
	(*env)->GetByteArrayRegion(env, portName, 0, length, (jbyte *) path);
	path[length] = '\0';

	int fd = open(path, O_RDWR | O_NOCTTY);
	if (fd < 0) {
		char what[length + 32];
		snprintf(what, sizeof what, "Cannot open port %s", path);
		throw_errno(env, what);
		return -1;
	}
	pthread_mutex_lock(&lock);
	if (count == capacity) {
		int *grown = realloc(descriptors, (capacity * 2 + 16) * sizeof *descriptors);
		if (grown == NULL) {
			pthread_mutex_unlock(&lock);
			close(fd);
			throw_native(env, GENERIC, "Out of memory");
			return -1;
		}
		descriptors = grown;
		capacity = capacity * 2 + 16;
	}
	int id = count++;
	descriptors[id] = fd;
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT void JNICALL Java_ej_serial_SerialConnectionNatives_configure(JNIEnv *env, jclass type, jint id,
		jint baudrate, jint databits, jint parity, jint stopbits) {
	speed_t speed = 0;
	for (size_t i = 0; i < sizeof SPEEDS / sizeof SPEEDS[0]; i++) {
		if (SPEEDS[i].rate == baudrate) {
			speed = SPEEDS[i].speed;
		}
	}
	char message[128];
	if (speed == 0 || databits < 5 || databits > 8 || stopbits == 1) {
		snprintf(message, sizeof message, "Unsupported configuration: baudrate=%d databits=%d stopbits=%d",
				baudrate, databits, stopbits);
		throw_native(env, UNSUPPORTED_CONFIG, message);
		return;
	}

	struct termios settings;
	int fd = descriptor(id);
	if (tcgetattr(fd, &settings) < 0) {
		throw_errno(env, "Cannot read the line settings");
		return;
	}
	cfmakeraw(&settings);
	cfsetispeed(&settings, speed);
	cfsetospeed(&settings, speed);
	settings.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB);
	settings.c_cflag |= CLOCAL | CREAD | CHARACTER_SIZES[databits - 5];
	if (parity != PARITY_NONE) {
		settings.c_cflag |= PARENB | (parity == PARITY_ODD ? PARODD : 0);
	}
	if (stopbits == STOPBITS_2) {
		settings.c_cflag |= CSTOPB;
	}
	if (tcsetattr(fd, TCSANOW, &settings) < 0) {
		throw_errno(env, "Cannot set the line settings");
	}
}

JNIEXPORT jint JNICALL Java_ej_serial_SerialConnectionNatives_read(JNIEnv *env, jclass type, jint id,
		jbyteArray buffer, jint offset, jint len) {
	char bytes[4096];
	for (;;) {
		int fd = descriptor(id);
		if (fd < 0) {
			return 0;
		}
		struct pollfd ready = { fd, POLLIN, 0 };
		int polled = poll(&ready, 1, READ_POLL_MS);
		if (polled < 0 && errno != EINTR) {
			throw_errno(env, "Cannot read");
			return 0;
		}
		if (polled > 0) {
			if (descriptor(id) < 0) {
				return 0;
			}
			ssize_t n = read(fd, bytes, len < (jint) sizeof bytes ? (size_t) len : sizeof bytes);
			if (n < 0) {
				throw_errno(env, "Cannot read");
				return 0;
			}
			(*env)->SetByteArrayRegion(env, buffer, offset, (jsize) n, (jbyte *) bytes);
			return (jint) n;
		}
	}
}

JNIEXPORT jint JNICALL Java_ej_serial_SerialConnectionNatives_available(JNIEnv *env, jclass type, jint id) {
	int waiting = 0;
	if (ioctl(descriptor(id), FIONREAD, &waiting) < 0) {
		throw_errno(env, "Cannot count the bytes available");
	}
	return waiting;
}

JNIEXPORT void JNICALL Java_ej_serial_SerialConnectionNatives_write(JNIEnv *env, jclass type, jint id,
		jbyteArray buffer, jint offset, jint len) {
	char bytes[4096];
	int fd = descriptor(id);
	while (len > 0) {
		jint chunk = len < (jint) sizeof bytes ? len : (jint) sizeof bytes;
		(*env)->GetByteArrayRegion(env, buffer, offset, chunk, (jbyte *) bytes);
		for (jint done = 0; done < chunk;) {
			ssize_t n = write(fd, bytes + done, (size_t) (chunk - done));
			if (n < 0 && errno != EINTR) {
				throw_errno(env, "Cannot write");
				return;
			}
			done += n > 0 ? (jint) n : 0;
		}
		offset += chunk;
		len -= chunk;
	}
}

JNIEXPORT void JNICALL Java_ej_serial_SerialConnectionNatives_flush(JNIEnv *env, jclass type, jint id) {
	if (tcdrain(descriptor(id)) < 0) {
		throw_errno(env, "Cannot flush");
	}
}

JNIEXPORT void JNICALL Java_ej_serial_SerialConnectionNatives_close(JNIEnv *env, jclass type, jint id) {
	if (close_connection(id) < 0) {
		throw_errno(env, "Cannot close");
	}
}

JNIEXPORT jlong JNICALL Java_ej_serial_SerialConnectionNatives_getCloseFunction(JNIEnv *env, jclass type, jint id) {
	return (jlong) (intptr_t) &close_connection;
}

JNIEXPORT void JNICALL Java_ej_sni_NativeResource_callCloseFunction(JNIEnv *env, jclass type, jlong closeFunction,
		jint resource) {
	((int (*)(int)) (intptr_t) closeFunction)(resource);
}

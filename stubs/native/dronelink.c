/*
 * Stand-in for the drone maker's native link library, which the app declares (Telemetry, TCPClient,
 * Elink, SendControlData) and which cannot be had. Only the native methods the app calls, doing
 * real I/O with the drone stand-in (stubs/drone, drone.DroneStandIn) at the address named by the
 * system property drone.host (default 192.168.1.254, the drone's own address).
 *
 * Telemetry, UDP port 51100 on the drone, text datagrams (UTF-8, lines ending in '\n'):
 *   phone -> drone  "PROBE <port>"   from a short-lived socket; <port> is the phone's telemetry
 *                                    socket, where the drone then sends its telemetry
 *   drone -> phone  "ACK"            to the probe's sender
 *   drone -> phone  "<event type>" then one line per field it carries: "<T> <field> <value>",
 *                   T being I (int), J (long), F (float) or S (string, the rest of the line);
 *                   field a Telemetry field, or "mFlightStatus.<name>" for a FlightStatus field.
 * RC, UDP port 51101 on the drone, text datagrams, phone -> drone only:
 *   "RC <ch1> <ch2> <ch3> <ch4> <switch1> <switch2> <extra>"       Elink.sendRC
 *   "MODE <mode>"                                                 Elink.setControlMode
 *   "CTL <gaz> <yaw> <pitch> <roll> <mode> <kill> <spare1> <rate> <tolerance> <carefree> <followMe> <landKill>"
 *                                                                 native_fillControlData
 *   "INIT <options>", "DEINIT"                                    native_init, native_deinit
 * Camera, TCP port 8192 on the drone: one connection; each message is one JSON string ending
 * in '\n', both ways. tcp_recv waits at most 3 s for the next line (null after that, or when
 * the connection is closed or missing); tcp_send connects again when the connection is missing.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <locale.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define DEFAULT_HOST "192.168.1.254"
#define TELEMETRY_PORT 51100
#define RC_PORT 51101
#define CAMERA_PORT 8192
#define UDP_WAIT_MS 500
#define PROBE_WAIT_MS 500
#define TCP_WAIT_MS 3000

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int udp_fd = -1;
static int rc_fd = -1;
static int tcp_fd = -1;
static char tcp_buf[65536];
static size_t tcp_len;

/* Reads the system property drone.host into out as an IPv4 address. */
static int drone_address(JNIEnv *env, int port, struct sockaddr_in *out) {
	char host[64] = DEFAULT_HOST;
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get,
			(*env)->NewStringUTF(env, "drone.host"));
	if (value != NULL) {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		snprintf(host, sizeof(host), "%s", chars);
		(*env)->ReleaseStringUTFChars(env, value, chars);
	}
	memset(out, 0, sizeof(*out));
	out->sin_family = AF_INET;
	out->sin_port = htons(port);
	return inet_pton(AF_INET, host, &out->sin_addr) == 1 ? 0 : -1;
}

/* Java string to a malloc'ed UTF-8 C string. */
static char *utf8_chars(JNIEnv *env, jstring s) {
	jclass string = (*env)->GetObjectClass(env, s);
	jmethodID getBytes = (*env)->GetMethodID(env, string, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes,
			(*env)->NewStringUTF(env, "UTF-8"));
	jsize n = (*env)->GetArrayLength(env, bytes);
	char *out = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
	out[n] = 0;
	return out;
}

/* UTF-8 bytes to a Java string. */
static jstring utf8_string(JNIEnv *env, const char *s, size_t n) {
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, string, "<init>", "([BLjava/lang/String;)V");
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
	return (jstring) (*env)->NewObject(env, string, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static int wait_readable(int fd, int ms) {
	struct pollfd p = { fd, POLLIN, 0 };
	return poll(&p, 1, ms) == 1 && (p.revents & POLLIN);
}

/* The phone's telemetry socket, made on first use. */
static int telemetry_socket(void) {
	pthread_mutex_lock(&lock);
	if (udp_fd < 0) {
		struct sockaddr_in any;
		memset(&any, 0, sizeof(any));
		any.sin_family = AF_INET;
		any.sin_addr.s_addr = htonl(INADDR_ANY);
		udp_fd = socket(AF_INET, SOCK_DGRAM, 0);
		if (udp_fd >= 0 && bind(udp_fd, (struct sockaddr *) &any, sizeof(any)) < 0) {
			close(udp_fd);
			udp_fd = -1;
		}
	}
	int fd = udp_fd;
	pthread_mutex_unlock(&lock);
	return fd;
}

static int send_rc(JNIEnv *env, const char *text) {
	struct sockaddr_in drone;
	if (drone_address(env, RC_PORT, &drone) < 0) {
		return -1;
	}
	pthread_mutex_lock(&lock);
	if (rc_fd < 0) {
		rc_fd = socket(AF_INET, SOCK_DGRAM, 0);
	}
	int sent = sendto(rc_fd, text, strlen(text), 0, (struct sockaddr *) &drone, sizeof(drone));
	pthread_mutex_unlock(&lock);
	return sent < 0 ? -1 : 0;
}

/* Sets one Telemetry field from a "<T> <field> <value>" line. */
static void set_field(JNIEnv *env, jobject telemetry, char *line) {
	char type = line[0];
	if (type == 0 || line[1] != ' ') {
		return;
	}
	char *name = line + 2;
	char *value = strchr(name, ' ');
	if (value == NULL) {
		return;
	}
	*value++ = 0;
	jobject target = telemetry;
	char *dot = strchr(name, '.');
	if (dot != NULL) {
		*dot = 0;
		jfieldID holder = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, telemetry), name,
				"Lcom/dalrorio/network/FlightStatus;");
		if (holder == NULL) {
			(*env)->ExceptionClear(env);
			return;
		}
		target = (*env)->GetObjectField(env, telemetry, holder);
		name = dot + 1;
		if (target == NULL) {
			return;
		}
	}
	const char *sig = type == 'I' ? "I" : type == 'J' ? "J" : type == 'F' ? "F" : "Ljava/lang/String;";
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, target), name, sig);
	if (field == NULL) {
		(*env)->ExceptionClear(env);
		return;
	}
	static locale_t c_locale;
	if (c_locale == 0) {
		c_locale = newlocale(LC_NUMERIC_MASK, "C", 0);
	}
	switch (type) {
	case 'I':
		(*env)->SetIntField(env, target, field, (jint) strtol(value, NULL, 10));
		break;
	case 'J':
		(*env)->SetLongField(env, target, field, (jlong) strtoll(value, NULL, 10));
		break;
	case 'F':
		(*env)->SetFloatField(env, target, field, strtof_l(value, NULL, c_locale));
		break;
	default:
		(*env)->SetObjectField(env, target, field, utf8_string(env, value, strlen(value)));
		break;
	}
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1receive(JNIEnv *env, jobject self) {
	int fd = telemetry_socket();
	if (fd < 0 || !wait_readable(fd, UDP_WAIT_MS)) {
		return -1;
	}
	char buf[2048];
	ssize_t n = recv(fd, buf, sizeof(buf) - 1, 0);
	if (n <= 0) {
		return -1;
	}
	buf[n] = 0;
	char *save;
	char *line = strtok_r(buf, "\n", &save);
	if (line == NULL || line[0] < '0' || line[0] > '9') {
		return -1;
	}
	int type = atoi(line);
	while ((line = strtok_r(NULL, "\n", &save)) != NULL) {
		set_field(env, self, line);
	}
	return type;
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1deinit(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	if (udp_fd >= 0) {
		close(udp_fd);
		udp_fd = -1;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Telemetry_udp_1probe_1cmd(JNIEnv *env, jobject self) {
	struct sockaddr_in drone, local;
	socklen_t len = sizeof(local);
	int fd = telemetry_socket();
	if (fd < 0 || drone_address(env, TELEMETRY_PORT, &drone) < 0
			|| getsockname(fd, (struct sockaddr *) &local, &len) < 0) {
		return 0;
	}
	int probe = socket(AF_INET, SOCK_DGRAM, 0);
	if (probe < 0) {
		return 0;
	}
	char text[32];
	snprintf(text, sizeof(text), "PROBE %d\n", ntohs(local.sin_port));
	int answered = 0;
	if (sendto(probe, text, strlen(text), 0, (struct sockaddr *) &drone, sizeof(drone)) > 0
			&& wait_readable(probe, PROBE_WAIT_MS)) {
		char buf[16];
		ssize_t n = recv(probe, buf, sizeof(buf), 0);
		answered = n >= 3 && memcmp(buf, "ACK", 3) == 0;
	}
	close(probe);
	return answered;
}

/* Connects to the camera if not connected; the caller holds the lock. */
static void camera_connect(JNIEnv *env) {
	struct sockaddr_in camera;
	if (tcp_fd < 0 && drone_address(env, CAMERA_PORT, &camera) == 0) {
		tcp_len = 0;
		tcp_fd = socket(AF_INET, SOCK_STREAM, 0);
		if (tcp_fd >= 0 && connect(tcp_fd, (struct sockaddr *) &camera, sizeof(camera)) < 0) {
			close(tcp_fd);
			tcp_fd = -1;
		}
	}
}

static void camera_close(void) {
	if (tcp_fd >= 0) {
		shutdown(tcp_fd, SHUT_RDWR);
		close(tcp_fd);
		tcp_fd = -1;
	}
	tcp_len = 0;
}

JNIEXPORT void JNICALL Java_com_dalrorio_network_TCPClient_tcp_1init(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	camera_close();
	camera_connect(env);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dalrorio_network_TCPClient_tcp_1deinit(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	camera_close();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_TCPClient_tcp_1send(JNIEnv *env, jobject self, jstring data) {
	if (data == NULL) {
		return -1;
	}
	char *text = utf8_chars(env, data);
	size_t n = strlen(text);
	text = realloc(text, n + 2);
	text[n] = '\n';
	text[n + 1] = 0;
	pthread_mutex_lock(&lock);
	camera_connect(env);
	int fd = tcp_fd;
	pthread_mutex_unlock(&lock);
	ssize_t sent = fd < 0 ? -1 : send(fd, text, n + 1, MSG_NOSIGNAL);
	free(text);
	return sent < 0 ? -1 : (jint) sent;
}

JNIEXPORT jstring JNICALL Java_com_dalrorio_network_TCPClient_tcp_1recv(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	int fd = tcp_fd;
	pthread_mutex_unlock(&lock);
	if (fd < 0) {
		usleep(TCP_WAIT_MS * 1000);
		return NULL;
	}
	for (;;) {
		char *end = memchr(tcp_buf, '\n', tcp_len);
		if (end != NULL) {
			size_t line = end - tcp_buf;
			jstring s = utf8_string(env, tcp_buf, line);
			memmove(tcp_buf, end + 1, tcp_len - line - 1);
			tcp_len -= line + 1;
			return s;
		}
		if (tcp_len == sizeof(tcp_buf) || !wait_readable(fd, TCP_WAIT_MS)) {
			return NULL;
		}
		ssize_t n = recv(fd, tcp_buf + tcp_len, sizeof(tcp_buf) - tcp_len, 0);
		if (n <= 0) {
			pthread_mutex_lock(&lock);
			if (tcp_fd == fd) {
				camera_close();
			}
			pthread_mutex_unlock(&lock);
			return NULL;
		}
		tcp_len += n;
	}
}

JNIEXPORT void JNICALL Java_com_dalrorio_network_Elink_sendRC(JNIEnv *env, jobject self, jshort ch1, jshort ch2,
		jshort ch3, jshort ch4, jbyte switch1, jbyte switch2, jshort extra) {
	char text[96];
	snprintf(text, sizeof(text), "RC %d %d %d %d %d %d %d\n", ch1, ch2, ch3, ch4, switch1, switch2, extra);
	send_rc(env, text);
}

JNIEXPORT jint JNICALL Java_com_dalrorio_network_Elink_setControlMode(JNIEnv *env, jobject self, jint mode) {
	char text[32];
	snprintf(text, sizeof(text), "MODE %d\n", mode);
	return send_rc(env, text);
}

JNIEXPORT jint JNICALL Java_com_dalrorio_rc_SendControlData_native_1init(JNIEnv *env, jobject self, jstring options) {
	char *chars = options == NULL ? strdup("") : utf8_chars(env, options);
	char *text = malloc(strlen(chars) + 8);
	sprintf(text, "INIT %s\n", chars);
	int result = send_rc(env, text);
	free(text);
	free(chars);
	return result;
}

JNIEXPORT jint JNICALL Java_com_dalrorio_rc_SendControlData_native_1deinit(JNIEnv *env, jobject self) {
	return send_rc(env, "DEINIT\n");
}

JNIEXPORT jint JNICALL Java_com_dalrorio_rc_SendControlData_native_1fillControlData(JNIEnv *env, jobject self,
		jfloat gaz, jfloat yaw, jfloat pitch, jfloat roll, jint mode, jint kill, jint spare1, jint rate,
		jboolean tolerance, jboolean carefree, jboolean followMe, jboolean landKill) {
	static locale_t c_locale;
	if (c_locale == 0) {
		c_locale = newlocale(LC_NUMERIC_MASK, "C", 0);
	}
	char text[256];
	locale_t previous = uselocale(c_locale);
	snprintf(text, sizeof(text), "CTL %g %g %g %g %d %d %d %d %d %d %d %d\n", gaz, yaw, pitch, roll,
			mode, kill, spare1, rate, tolerance, carefree, followMe, landKill);
	uselocale(previous);
	return send_rc(env, text);
}

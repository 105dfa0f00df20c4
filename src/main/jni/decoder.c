/*
 * Decoder's native methods: each index holds one opened stream, decoded with FFmpeg and
 * converted to signed 16-bit interleaved PCM, mono or stereo.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/channel_layout.h>
#include <libavutil/mem.h>
#include <libavutil/time.h>
#include <libswresample/swresample.h>
#include <pthread.h>

/* Decoder keeps its timers and flags in arrays of 1000, indexed the same way. */
#define SLOTS 1000
/* A URL that neither answers nor fails within this time is given up. */
#define TIMEOUT_US 10000000

typedef struct {
	AVFormatContext *format;
	AVCodecContext *codec;
	SwrContext *swr;
	AVPacket *packet;
	AVFrame *frame;
	int stream;
	int channels;
	int64_t deadline;
	/* busy: an open or read is using the slot; closing: it gives up and releases the slot after. */
	int busy;
	volatile int closing;
} Slot;

static Slot slots[SLOTS];
/* Guards busy and closing; never held while a stream is opened or read. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Slot *slot(jint index) {
	return index >= 0 && index < SLOTS ? &slots[index] : NULL;
}

static int timed_out(void *opaque) {
	return ((Slot *) opaque)->closing || av_gettime_relative() > ((Slot *) opaque)->deadline;
}

static void release(Slot *s) {
	swr_free(&s->swr);
	avcodec_free_context(&s->codec);
	avformat_close_input(&s->format);
	av_packet_free(&s->packet);
	av_frame_free(&s->frame);
}

/* Starts a call on the slot; false while another call is using it. */
static int enter(Slot *s) {
	pthread_mutex_lock(&lock);
	int idle = !s->busy;
	s->busy = 1;
	pthread_mutex_unlock(&lock);
	return idle;
}

/* Ends a call on the slot, releasing it when releaseEverything came during the call. */
static void leave(Slot *s) {
	pthread_mutex_lock(&lock);
	s->busy = 0;
	if (s->closing) {
		release(s);
		s->closing = 0;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_mivovan_radioindonesia_Decoder_initialize(JNIEnv *env, jobject self) {
	avformat_network_init();
}

static jint open_stream(JNIEnv *env, Slot *s, jstring url) {
	release(s);
	s->format = avformat_alloc_context();
	s->format->interrupt_callback.callback = timed_out;
	s->format->interrupt_callback.opaque = s;
	s->deadline = av_gettime_relative() + TIMEOUT_US;

	const char *path = (*env)->GetStringUTFChars(env, url, NULL);
	int ok = avformat_open_input(&s->format, path, NULL, NULL) == 0;
	(*env)->ReleaseStringUTFChars(env, url, path);

	const AVCodec *codec = NULL;
	ok = ok && avformat_find_stream_info(s->format, NULL) >= 0
			&& (s->stream = av_find_best_stream(s->format, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) >= 0
			&& (s->codec = avcodec_alloc_context3(codec)) != NULL
			&& avcodec_parameters_to_context(s->codec, s->format->streams[s->stream]->codecpar) >= 0
			&& avcodec_open2(s->codec, codec, NULL) == 0
			&& s->codec->ch_layout.nb_channels > 0;
	if (ok) {
		AVChannelLayout in, out;
		s->channels = s->codec->ch_layout.nb_channels == 1 ? 1 : 2;
		av_channel_layout_default(&in, s->codec->ch_layout.nb_channels);
		av_channel_layout_default(&out, s->channels);
		ok = swr_alloc_set_opts2(&s->swr, &out, AV_SAMPLE_FMT_S16, s->codec->sample_rate,
				&in, s->codec->sample_fmt, s->codec->sample_rate, 0, NULL) == 0
				&& swr_init(s->swr) == 0
				&& (s->packet = av_packet_alloc()) != NULL
				&& (s->frame = av_frame_alloc()) != NULL;
	}
	if (!ok) {
		release(s);
		return -1;
	}
	return (s->codec->sample_rate << 2) | s->channels;
}

/* Returns (sample rate << 2) | channels, or -1 when the URL gives no decodable audio. */
JNIEXPORT jint JNICALL Java_com_mivovan_radioindonesia_Decoder_openStream(JNIEnv *env, jobject self,
		jstring url, jint index) {
	Slot *s = slot(index);
	if (s == NULL || !enter(s))
		return -1;
	jint specs = open_stream(env, s, url);
	leave(s);
	return specs;
}

static jbyteArray next_frame(JNIEnv *env, Slot *s) {
	if (s->swr == NULL)
		return NULL;
	s->deadline = av_gettime_relative() + TIMEOUT_US;
	int ret;
	while ((ret = avcodec_receive_frame(s->codec, s->frame)) == AVERROR(EAGAIN)) {
		if (av_read_frame(s->format, s->packet) < 0)
			return NULL;
		if (s->packet->stream_index == s->stream)
			avcodec_send_packet(s->codec, s->packet);
		av_packet_unref(s->packet);
	}
	if (ret < 0)
		return NULL;

	int samples = swr_get_out_samples(s->swr, s->frame->nb_samples);
	uint8_t *pcm = av_malloc((size_t) samples * s->channels * 2);
	jbyteArray result = NULL;
	if (pcm != NULL) {
		samples = swr_convert(s->swr, &pcm, samples, (const uint8_t **) s->frame->extended_data,
				s->frame->nb_samples);
		if (samples > 0) {
			result = (*env)->NewByteArray(env, samples * s->channels * 2);
			(*env)->SetByteArrayRegion(env, result, 0, samples * s->channels * 2, (const jbyte *) pcm);
		}
		av_free(pcm);
	}
	av_frame_unref(s->frame);
	return result;
}

/* The next decoded frame as PCM, or null at the end of the stream or on an error. */
JNIEXPORT jbyteArray JNICALL Java_com_mivovan_radioindonesia_Decoder_getNextFrame(JNIEnv *env, jobject self,
		jint index) {
	Slot *s = slot(index);
	if (s == NULL || !enter(s))
		return NULL;
	jbyteArray result = next_frame(env, s);
	leave(s);
	return result;
}

JNIEXPORT void JNICALL Java_com_mivovan_radioindonesia_Decoder_releaseEverything(JNIEnv *env, jobject self,
		jint index) {
	Slot *s = slot(index);
	if (s == NULL)
		return;
	pthread_mutex_lock(&lock);
	if (s->busy)
		s->closing = 1;
	else
		release(s);
	pthread_mutex_unlock(&lock);
}

/*
 * Native audio engine of the looper (JNI library "looper"), the native side of NativePlayer.
 * Tracks hold mono 16-bit samples at 22050 Hz. Each NativePlayer object owns one state, found
 * from the calling object; a mutex per state guards the track data, since the play thread mixes
 * while the UI thread edits tracks.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define TRACK_COUNT 6

typedef struct Player
{
	jweak           m_cObject;
	pthread_mutex_t m_cLock;
	short          *m_pTrack[TRACK_COUNT];
	int             m_nCount[TRACK_COUNT];
	int             m_nShift[TRACK_COUNT];
	struct Player  *m_pNext;
} Player;

static Player         *g_pPlayers = NULL;
static pthread_mutex_t g_cPlayersLock = PTHREAD_MUTEX_INITIALIZER;

static Player *FindPlayer(JNIEnv *env, jobject thiz)
{
	Player *p;

	pthread_mutex_lock(&g_cPlayersLock);
	for (p = g_pPlayers; p != NULL; p = p->m_pNext)
	{
		if ((*env)->IsSameObject(env, p->m_cObject, thiz))
			break;
	}
	pthread_mutex_unlock(&g_cPlayersLock);
	return p;
}

static int ValidTrack(int nTrack)
{
	return nTrack >= 0 && nTrack < TRACK_COUNT;
}

/* Finds the caller's state and locks it; NULL (nothing locked) for an unknown player or track. */
static Player *LockTrack(JNIEnv *env, jobject thiz, int nTrack)
{
	Player *p = ValidTrack(nTrack) ? FindPlayer(env, thiz) : NULL;

	if (p != NULL)
		pthread_mutex_lock(&p->m_cLock);
	return p;
}

static void ClearTrack(Player *p, int nTrack)
{
	free(p->m_pTrack[nTrack]);
	p->m_pTrack[nTrack] = NULL;
	p->m_nCount[nTrack] = 0;
	p->m_nShift[nTrack] = 0;
}

JNIEXPORT void JNICALL Java_welretro_Looper_NativePlayer_NativeInit(JNIEnv *env, jobject thiz)
{
	Player *p = (Player *)calloc(1, sizeof(Player));

	if (p == NULL)
		return;
	p->m_cObject = (*env)->NewWeakGlobalRef(env, thiz);
	pthread_mutex_init(&p->m_cLock, NULL);
	pthread_mutex_lock(&g_cPlayersLock);
	p->m_pNext = g_pPlayers;
	g_pPlayers = p;
	pthread_mutex_unlock(&g_cPlayersLock);
}

JNIEXPORT void JNICALL Java_welretro_Looper_NativePlayer_Release(JNIEnv *env, jobject thiz)
{
	Player **pp, *p = NULL;
	int n;

	pthread_mutex_lock(&g_cPlayersLock);
	for (pp = &g_pPlayers; *pp != NULL; pp = &(*pp)->m_pNext)
	{
		if ((*env)->IsSameObject(env, (*pp)->m_cObject, thiz))
		{
			p = *pp;
			*pp = p->m_pNext;
			break;
		}
	}
	pthread_mutex_unlock(&g_cPlayersLock);
	if (p == NULL)
		return;

	for (n = 0; n < TRACK_COUNT; n++)
		ClearTrack(p, n);
	(*env)->DeleteWeakGlobalRef(env, p->m_cObject);
	pthread_mutex_destroy(&p->m_cLock);
	free(p);
}

JNIEXPORT jint JNICALL Java_welretro_Looper_NativePlayer_GetDataCount(JNIEnv *env, jobject thiz, jint nTrack)
{
	Player *p = LockTrack(env, thiz, nTrack);
	int nCount;

	if (p == NULL)
		return 0;
	nCount = p->m_nCount[nTrack];
	pthread_mutex_unlock(&p->m_cLock);
	return nCount;
}

JNIEXPORT jshortArray JNICALL Java_welretro_Looper_NativePlayer_GetData(JNIEnv *env, jobject thiz, jint nTrack)
{
	Player *p = LockTrack(env, thiz, nTrack);
	jshortArray shArData = NULL;

	if (p == NULL)
		return NULL;
	if (p->m_nCount[nTrack] > 0)
	{
		shArData = (*env)->NewShortArray(env, p->m_nCount[nTrack]);
		if (shArData != NULL)
			(*env)->SetShortArrayRegion(env, shArData, 0, p->m_nCount[nTrack], p->m_pTrack[nTrack]);
	}
	pthread_mutex_unlock(&p->m_cLock);
	return shArData;
}

JNIEXPORT void JNICALL Java_welretro_Looper_NativePlayer_DeleteData(JNIEnv *env, jobject thiz, jint nTrack)
{
	Player *p = LockTrack(env, thiz, nTrack);

	if (p == NULL)
		return;
	ClearTrack(p, nTrack);
	pthread_mutex_unlock(&p->m_cLock);
}

JNIEXPORT void JNICALL Java_welretro_Looper_NativePlayer_setTrackShift(JNIEnv *env, jobject thiz, jint nTrack, jint nShift)
{
	Player *p = LockTrack(env, thiz, nTrack);
	int nCount;

	if (p == NULL)
		return;
	nCount = p->m_nCount[nTrack];
	/* wrapped into 0..count-1, so a negative shift turns the other way round */
	p->m_nShift[nTrack] = nCount > 0 ? ((nShift % nCount) + nCount) % nCount : 0;
	pthread_mutex_unlock(&p->m_cLock);
}

JNIEXPORT jint JNICALL Java_welretro_Looper_NativePlayer_getTrackShift(JNIEnv *env, jobject thiz, jint nTrack)
{
	Player *p = LockTrack(env, thiz, nTrack);
	int nShift;

	if (p == NULL)
		return 0;
	nShift = p->m_nShift[nTrack];
	pthread_mutex_unlock(&p->m_cLock);
	return nShift;
}

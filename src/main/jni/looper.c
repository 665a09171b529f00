/*
 * Native audio engine of the looper (JNI library "looper"), the native side of NativePlayer.
 * Tracks hold mono 16-bit samples at 22050 Hz. Each NativePlayer object owns one state, found
 * from the calling object; a mutex per state guards the track data, since the play thread mixes
 * while the UI thread edits tracks.
 */
#include <jni.h>
#include <lame/lame.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TRACK_COUNT 6
#define SAMPLE_RATE 22050
#define BLOCK_SIZE 1024
/* a recorded sample this loud starts the recording: well above microphone noise */
#define ONSET_LEVEL 1000

typedef struct Player
{
	jweak           m_cObject;
	pthread_mutex_t m_cLock;
	short          *m_pTrack[TRACK_COUNT];
	int             m_nCount[TRACK_COUNT];
	int             m_nShift[TRACK_COUNT];
	int             m_nCurPos;
	short          *m_pRecord;
	int             m_nRecordCount;
	FILE           *m_pOutFile;
	lame_t          m_cEncoder;
	int             m_bOutStarted;
	struct Player  *m_pNext;
} Player;

static Player         *g_pPlayers = NULL;
static pthread_mutex_t g_cPlayersLock = PTHREAD_MUTEX_INITIALIZER;

static int Clip(double dValue)
{
	return dValue > 32767.0 ? 32767 : (dValue < -32768.0 ? -32768 : (int)dValue);
}

/* Index of a looping track's sample, shifted and wrapped into 0..nCount-1. */
static int LoopIndex(long long lPos, int nShift, int nCount)
{
	long long lIndex = (lPos - nShift) % nCount;

	return (int)(lIndex < 0 ? lIndex + nCount : lIndex);
}

/* Linear interpolation of pSrc (nSrcCount samples) at the fractional position dPos. */
static short Interpolate(const short *pSrc, int nSrcCount, double dPos)
{
	int nIndex = (int)dPos;
	int nNext = nIndex + 1 < nSrcCount ? nIndex + 1 : nSrcCount - 1;
	double dFrac = dPos - nIndex;

	return (short)Clip(pSrc[nIndex] * (1.0 - dFrac) + pSrc[nNext] * dFrac);
}

/* A LAME encoder for the tracks' format: 22050 Hz mono, with no tag frame. */
static lame_t OpenEncoder(void)
{
	lame_t cEncoder = lame_init();

	if (cEncoder == NULL)
		return NULL;
	lame_set_num_channels(cEncoder, 1);
	lame_set_mode(cEncoder, MONO);
	lame_set_in_samplerate(cEncoder, SAMPLE_RATE);
	lame_set_out_samplerate(cEncoder, SAMPLE_RATE);
	lame_set_bWriteVbrTag(cEncoder, 0);
	if (lame_init_params(cEncoder) < 0)
	{
		lame_close(cEncoder);
		return NULL;
	}
	return cEncoder;
}

/* Encodes nCount samples and appends the MP3 data to the file; false on an error. */
static int EncodeSamples(lame_t cEncoder, FILE *pFile, const short *pSamples, int nCount)
{
	unsigned char ucArMP3[BLOCK_SIZE * 5 / 4 + 7200];
	int n, nChunk, nBytes;

	for (n = 0; n < nCount; n += nChunk)
	{
		nChunk = nCount - n < BLOCK_SIZE ? nCount - n : BLOCK_SIZE;
		nBytes = lame_encode_buffer(cEncoder, (short *)pSamples + n, (short *)pSamples + n, nChunk, ucArMP3, sizeof(ucArMP3));
		if (nBytes < 0 || fwrite(ucArMP3, 1, nBytes, pFile) != (size_t)nBytes)
			return 0;
	}
	return 1;
}

/* Flushes the encoder into the file and closes both; false when anything failed to write. */
static int CloseEncoder(lame_t cEncoder, FILE *pFile)
{
	unsigned char ucArMP3[7200];
	int nBytes = lame_encode_flush(cEncoder, ucArMP3, sizeof(ucArMP3));
	int bResult = nBytes >= 0 && fwrite(ucArMP3, 1, nBytes, pFile) == (size_t)nBytes;

	lame_close(cEncoder);
	return (fclose(pFile) == 0) && bResult;
}

/* Closes the live save output, if one is open; called with the state locked. */
static void CloseOutput(Player *p)
{
	if (p->m_pOutFile == NULL)
		return;
	CloseEncoder(p->m_cEncoder, p->m_pOutFile);
	p->m_pOutFile = NULL;
	p->m_cEncoder = NULL;
}

/* Appends nCount samples to a track or the record buffer; false when memory runs out. */
static int AppendSamples(short **ppData, int *pnDataCount, const short *pSamples, int nCount)
{
	short *pNew;

	if (nCount <= 0)
		return 1;
	pNew = (short *)realloc(*ppData, ((size_t)*pnDataCount + nCount) * sizeof(short));
	if (pNew == NULL)
		return 0;
	memcpy(pNew + *pnDataCount, pSamples, (size_t)nCount * sizeof(short));
	*ppData = pNew;
	*pnDataCount += nCount;
	return 1;
}

/* Makes the track hold exactly the given samples (taken over, not copied), shift 0. */
static void ReplaceTrack(Player *p, int nTrack, short *pSamples, int nCount)
{
	free(p->m_pTrack[nTrack]);
	p->m_pTrack[nTrack] = pSamples;
	p->m_nCount[nTrack] = nCount;
	p->m_nShift[nTrack] = 0;
}

/* The samples of a Java array, at most nLength of them; NULL when there are none. */
static short *GetSamples(JNIEnv *env, jshortArray shData, int *pnLength)
{
	int nLength = shData != NULL ? (*env)->GetArrayLength(env, shData) : 0;
	short *pSamples;

	if (*pnLength > nLength)
		*pnLength = nLength;
	if (*pnLength <= 0)
		return NULL;
	pSamples = (short *)malloc((size_t)*pnLength * sizeof(short));
	if (pSamples != NULL)
		(*env)->GetShortArrayRegion(env, shData, 0, *pnLength, pSamples);
	return pSamples;
}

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
	CloseOutput(p);
	free(p->m_pRecord);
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

JNIEXPORT jint JNICALL Java_welretro_Looper_NativePlayer_getCurPos(JNIEnv *env, jobject thiz)
{
	Player *p = FindPlayer(env, thiz);
	int nCurPos;

	if (p == NULL)
		return 0;
	pthread_mutex_lock(&p->m_cLock);
	nCurPos = p->m_nCurPos;
	pthread_mutex_unlock(&p->m_cLock);
	return nCurPos;
}

JNIEXPORT jboolean JNICALL Java_welretro_Looper_NativePlayer_PrepareWriteFile(JNIEnv *env, jobject thiz, jstring strFileName)
{
	Player *p = FindPlayer(env, thiz);
	const char *szFileName;
	jboolean bResult = JNI_FALSE;

	if (p == NULL || strFileName == NULL)
		return JNI_FALSE;
	szFileName = (*env)->GetStringUTFChars(env, strFileName, NULL);
	if (szFileName == NULL)
		return JNI_FALSE;
	pthread_mutex_lock(&p->m_cLock);
	CloseOutput(p);
	p->m_pOutFile = fopen(szFileName, "wb");
	/* the play thread sets m_bSave only after this returns: the file is closed once saving,
	   having started, stops */
	p->m_bOutStarted = 0;
	if (p->m_pOutFile != NULL)
	{
		p->m_cEncoder = OpenEncoder();
		if (p->m_cEncoder != NULL)
			bResult = JNI_TRUE;
		else
		{
			fclose(p->m_pOutFile);
			p->m_pOutFile = NULL;
		}
	}
	pthread_mutex_unlock(&p->m_cLock);
	(*env)->ReleaseStringUTFChars(env, strFileName, szFileName);
	return bResult;
}

/*
 * The play loop: mixes the playing tracks block by block into the AudioTrack until the play
 * thread's m_bStop is set, and appends each block to the live save file while m_bSave is set.
 */
JNIEXPORT void JNICALL Java_welretro_Looper_NativePlayer_NativePlay(JNIEnv *env, jobject thiz, jobject cPlayThread, jobject cTrack, jobjectArray cArSamples)
{
	Player *p = FindPlayer(env, thiz);
	jclass cThreadClass, cTrackClass, cSampleClass;
	jfieldID fidStop, fidSave;
	jmethodID midWrite, midIsPlaying, midGetVolume, midGetRate, midSetCurPos;
	jobject cArSample[TRACK_COUNT];
	jbyteArray cBytes;
	int bArPlaying[TRACK_COUNT];
	double dArVolume[TRACK_COUNT], dArRate[TRACK_COUNT];
	short shArBlock[BLOCK_SIZE];
	jbyte bArBlock[BLOCK_SIZE * 2];
	long long lPos = 0;
	int n, t;

	if (p == NULL || cPlayThread == NULL || cTrack == NULL || cArSamples == NULL
			|| (*env)->GetArrayLength(env, cArSamples) < TRACK_COUNT)
		return;
	cThreadClass = (*env)->GetObjectClass(env, cPlayThread);
	fidStop = (*env)->GetFieldID(env, cThreadClass, "m_bStop", "Z");
	fidSave = (*env)->GetFieldID(env, cThreadClass, "m_bSave", "Z");
	cTrackClass = (*env)->GetObjectClass(env, cTrack);
	midWrite = (*env)->GetMethodID(env, cTrackClass, "write", "([BII)I");
	for (t = 0; t < TRACK_COUNT; t++)
		cArSample[t] = (*env)->GetObjectArrayElement(env, cArSamples, t);
	cSampleClass = (*env)->GetObjectClass(env, cArSample[0]);
	midIsPlaying = (*env)->GetMethodID(env, cSampleClass, "isPlaying", "()Z");
	midGetVolume = (*env)->GetMethodID(env, cSampleClass, "getVolume", "()F");
	midGetRate = (*env)->GetMethodID(env, cSampleClass, "getRate", "()F");
	midSetCurPos = (*env)->GetMethodID(env, cSampleClass, "setCurPos", "(I)V");
	cBytes = (*env)->NewByteArray(env, BLOCK_SIZE * 2);
	if (fidStop == NULL || fidSave == NULL || midWrite == NULL || midIsPlaying == NULL || midGetVolume == NULL
			|| midGetRate == NULL || midSetCurPos == NULL || cBytes == NULL)
		return;

	pthread_mutex_lock(&p->m_cLock);
	p->m_nCurPos = 0;
	pthread_mutex_unlock(&p->m_cLock);

	while (!(*env)->GetBooleanField(env, cPlayThread, fidStop))
	{
		/* OneSample calls back into GetDataCount, so the state is not locked here */
		for (t = 0; t < TRACK_COUNT; t++)
		{
			bArPlaying[t] = (*env)->CallBooleanMethod(env, cArSample[t], midIsPlaying);
			dArVolume[t] = (*env)->CallFloatMethod(env, cArSample[t], midGetVolume);
			dArRate[t] = (*env)->CallFloatMethod(env, cArSample[t], midGetRate);
		}

		pthread_mutex_lock(&p->m_cLock);
		for (n = 0; n < BLOCK_SIZE; n++)
		{
			double dSum = 0.0;

			for (t = 0; t < TRACK_COUNT; t++)
			{
				if (bArPlaying[t] && p->m_nCount[t] > 0)
					dSum += p->m_pTrack[t][LoopIndex((long long)floor((lPos + n) * dArRate[t]), p->m_nShift[t], p->m_nCount[t])] * dArVolume[t];
			}
			shArBlock[n] = (short)Clip(dSum);
			bArBlock[2 * n] = (jbyte)(shArBlock[n] & 0xff);
			bArBlock[2 * n + 1] = (jbyte)((shArBlock[n] >> 8) & 0xff);
		}
		if (p->m_pOutFile != NULL)
		{
			if ((*env)->GetBooleanField(env, cPlayThread, fidSave))
				p->m_bOutStarted = EncodeSamples(p->m_cEncoder, p->m_pOutFile, shArBlock, BLOCK_SIZE) || p->m_bOutStarted;
			else if (p->m_bOutStarted)
				CloseOutput(p);
		}
		lPos += BLOCK_SIZE;
		p->m_nCurPos = (int)lPos;
		pthread_mutex_unlock(&p->m_cLock);

		(*env)->SetByteArrayRegion(env, cBytes, 0, BLOCK_SIZE * 2, bArBlock);
		(*env)->CallIntMethod(env, cTrack, midWrite, cBytes, 0, BLOCK_SIZE * 2);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);

		for (t = 0; t < TRACK_COUNT; t++)
			(*env)->CallVoidMethod(env, cArSample[t], midSetCurPos, (jint)floor(lPos * dArRate[t]));
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
	}

	pthread_mutex_lock(&p->m_cLock);
	CloseOutput(p);
	pthread_mutex_unlock(&p->m_cLock);
}

JNIEXPORT void JNICALL Java_welretro_Looper_NativePlayer_PrepareRecord(JNIEnv *env, jobject thiz)
{
	Player *p = FindPlayer(env, thiz);

	if (p == NULL)
		return;
	pthread_mutex_lock(&p->m_cLock);
	p->m_nRecordCount = 0;
	pthread_mutex_unlock(&p->m_cLock);
}

/*
 * Called with bFindStart (declared bStereo) true while waiting for the first sound: the data is
 * kept from the first sample that reaches the onset level, and false tells that none did. With
 * false every sample is appended.
 */
JNIEXPORT jboolean JNICALL Java_welretro_Looper_NativePlayer_AddRecordedData(JNIEnv *env, jobject thiz, jshortArray shData, jint nLength, jboolean bFindStart)
{
	Player *p = FindPlayer(env, thiz);
	short *pSamples;
	int nStart = 0;

	if (p == NULL)
		return JNI_FALSE;
	pSamples = GetSamples(env, shData, &nLength);
	if (pSamples == NULL)
		return bFindStart ? JNI_FALSE : JNI_TRUE;
	if (bFindStart)
	{
		while (nStart < nLength && abs(pSamples[nStart]) < ONSET_LEVEL)
			nStart++;
		if (nStart == nLength)
		{
			free(pSamples);
			return JNI_FALSE;
		}
	}

	pthread_mutex_lock(&p->m_cLock);
	AppendSamples(&p->m_pRecord, &p->m_nRecordCount, pSamples + nStart, nLength - nStart);
	pthread_mutex_unlock(&p->m_cLock);
	free(pSamples);
	return JNI_TRUE;
}

/*
 * Declared (nSampleRate, nTrack, nRecordStart); RecordingDialog passes the track, the recorded
 * length at 44100 Hz and the start. The track becomes that stretch halved to 22050 Hz, each
 * sample the mean of two recorded ones, with silence past the end of the recording.
 */
JNIEXPORT void JNICALL Java_welretro_Looper_NativePlayer_StopRecord(JNIEnv *env, jobject thiz, jint nTrack, jint nLength, jint nRecordStart)
{
	Player *p = LockTrack(env, thiz, nTrack);
	short *pSamples;
	int n, nCount;

	if (p == NULL)
		return;
	nCount = nLength / 2;
	if (nCount > 0 && nRecordStart >= 0 && (pSamples = (short *)malloc((size_t)nCount * sizeof(short))) != NULL)
	{
		for (n = 0; n < nCount; n++)
		{
			int nIndex = nRecordStart + 2 * n;
			int nFirst = nIndex < p->m_nRecordCount ? p->m_pRecord[nIndex] : 0;
			int nSecond = nIndex + 1 < p->m_nRecordCount ? p->m_pRecord[nIndex + 1] : 0;

			pSamples[n] = (short)((nFirst + nSecond) / 2);
		}
		ReplaceTrack(p, nTrack, pSamples, nCount);
	}
	p->m_nRecordCount = 0;
	pthread_mutex_unlock(&p->m_cLock);
}

/* Track nTo becomes the two tracks as they sound together, over the longer length. */
JNIEXPORT void JNICALL Java_welretro_Looper_NativePlayer_MergeTracks(JNIEnv *env, jobject thiz, jint nFrom, jfloat fVolFrom, jint nTo, jfloat fVolTo)
{
	Player *p = ValidTrack(nFrom) ? LockTrack(env, thiz, nTo) : NULL;
	short *pSamples;
	int n, nCount;

	if (p == NULL)
		return;
	nCount = p->m_nCount[nFrom] > p->m_nCount[nTo] ? p->m_nCount[nFrom] : p->m_nCount[nTo];
	if (nCount > 0 && (pSamples = (short *)malloc((size_t)nCount * sizeof(short))) != NULL)
	{
		for (n = 0; n < nCount; n++)
		{
			double dSum = 0.0;

			if (p->m_nCount[nFrom] > 0)
				dSum += p->m_pTrack[nFrom][LoopIndex(n, p->m_nShift[nFrom], p->m_nCount[nFrom])] * (double)fVolFrom;
			if (p->m_nCount[nTo] > 0)
				dSum += p->m_pTrack[nTo][LoopIndex(n, p->m_nShift[nTo], p->m_nCount[nTo])] * (double)fVolTo;
			pSamples[n] = (short)Clip(dSum);
		}
		ReplaceTrack(p, nTo, pSamples, nCount);
	}
	pthread_mutex_unlock(&p->m_cLock);
}

/* nPoints (x, y) pairs tracing the waveform across the rectangle. */
JNIEXPORT jfloatArray JNICALL Java_welretro_Looper_NativePlayer_MakePathPoints(JNIEnv *env, jobject thiz, jshortArray shData,
		jfloat fX, jfloat fY, jfloat fWidth, jfloat fHeight, jint nPoints, jfloat fScaleX, jfloat fScaleY)
{
	int nLength = shData != NULL ? (*env)->GetArrayLength(env, shData) : 0;
	jfloatArray fArResult;
	short *pSamples;
	float *pPoints;
	int n;

	if (nLength <= 0 || nPoints <= 0)
		return (*env)->NewFloatArray(env, 0);
	pSamples = GetSamples(env, shData, &nLength);
	pPoints = (float *)malloc((size_t)nPoints * 2 * sizeof(float));
	fArResult = (*env)->NewFloatArray(env, nPoints * 2);
	if (pSamples != NULL && pPoints != NULL && fArResult != NULL)
	{
		for (n = 0; n < nPoints; n++)
		{
			short shSample = pSamples[(int)((long long)n * nLength / nPoints)];

			pPoints[2 * n] = fX + n * fWidth * fScaleX / nPoints;
			pPoints[2 * n + 1] = fY + fHeight / 2 - shSample * fScaleY * fHeight / 65536.0f;
		}
		(*env)->SetFloatArrayRegion(env, fArResult, 0, nPoints * 2, pPoints);
	}
	free(pSamples);
	free(pPoints);
	return fArResult;
}

/*
 * Decoded loop data (interleaved left/right pairs when bStereo) mixed down to mono, converted
 * from nSampleRate to 22050 Hz by linear interpolation and appended to the track.
 */
JNIEXPORT jboolean JNICALL Java_welretro_Looper_NativePlayer_AddLoopDecodedData(JNIEnv *env, jobject thiz, jshortArray shData, jint nLength,
		jboolean bStereo, jint nTrack, jint nSampleRate)
{
	Player *p = ValidTrack(nTrack) ? FindPlayer(env, thiz) : NULL;
	short *pSamples, *pOut;
	int n, nFrames, nOutCount, bResult;

	if (p == NULL || nSampleRate <= 0)
		return JNI_TRUE;
	pSamples = GetSamples(env, shData, &nLength);
	if (pSamples == NULL)
		return nLength <= 0 ? JNI_TRUE : JNI_FALSE;
	nFrames = bStereo ? nLength / 2 : nLength;
	if (bStereo)
	{
		for (n = 0; n < nFrames; n++)
			pSamples[n] = (short)((pSamples[2 * n] + pSamples[2 * n + 1]) / 2);
	}
	nOutCount = (int)((long long)nFrames * SAMPLE_RATE / nSampleRate);
	pOut = (short *)malloc(((size_t)nOutCount + 1) * sizeof(short));
	if (pOut == NULL)
	{
		free(pSamples);
		return JNI_FALSE;
	}
	for (n = 0; n < nOutCount; n++)
		pOut[n] = Interpolate(pSamples, nFrames, (double)n * nSampleRate / SAMPLE_RATE);

	pthread_mutex_lock(&p->m_cLock);
	bResult = AppendSamples(&p->m_pTrack[nTrack], &p->m_nCount[nTrack], pOut, nOutCount);
	pthread_mutex_unlock(&p->m_cLock);
	free(pOut);
	free(pSamples);
	return bResult ? JNI_TRUE : JNI_FALSE;
}

/* Resamples the track to exactly nLength samples, so a loop of N beats plays in N beats. */
JNIEXPORT void JNICALL Java_welretro_Looper_NativePlayer_AdjustTrackToLeng(JNIEnv *env, jobject thiz, jint nTrack, jint nLength)
{
	Player *p = LockTrack(env, thiz, nTrack);
	short *pSamples;
	int n;

	if (p == NULL)
		return;
	if (nLength > 0 && p->m_nCount[nTrack] > 0 && (pSamples = (short *)malloc((size_t)nLength * sizeof(short))) != NULL)
	{
		for (n = 0; n < nLength; n++)
			pSamples[n] = Interpolate(p->m_pTrack[nTrack], p->m_nCount[nTrack], (double)n * p->m_nCount[nTrack] / nLength);
		ReplaceTrack(p, nTrack, pSamples, nLength);
	}
	pthread_mutex_unlock(&p->m_cLock);
}

/* Encodes the track (declared nFormatId; SaveFileDlg passes the track) as an MP3 file. */
JNIEXPORT jboolean JNICALL Java_welretro_Looper_NativePlayer_WriteLoopFile(JNIEnv *env, jobject thiz, jstring strFileName, jint nTrack)
{
	Player *p = LockTrack(env, thiz, nTrack);
	short *pSamples = NULL;
	const char *szFileName;
	lame_t cEncoder;
	FILE *pFile;
	int nCount = 0, bResult = 0;

	if (p == NULL)
		return JNI_FALSE;
	if (p->m_nCount[nTrack] > 0 && (pSamples = (short *)malloc((size_t)p->m_nCount[nTrack] * sizeof(short))) != NULL)
	{
		nCount = p->m_nCount[nTrack];
		memcpy(pSamples, p->m_pTrack[nTrack], (size_t)nCount * sizeof(short));
	}
	pthread_mutex_unlock(&p->m_cLock);
	if (pSamples == NULL || strFileName == NULL)
	{
		free(pSamples);
		return JNI_FALSE;
	}

	szFileName = (*env)->GetStringUTFChars(env, strFileName, NULL);
	pFile = szFileName != NULL ? fopen(szFileName, "wb") : NULL;
	if (pFile != NULL)
	{
		cEncoder = OpenEncoder();
		if (cEncoder != NULL)
		{
			bResult = EncodeSamples(cEncoder, pFile, pSamples, nCount);
			bResult = CloseEncoder(cEncoder, pFile) && bResult;
		}
		else
			fclose(pFile);
	}
	if (szFileName != NULL)
		(*env)->ReleaseStringUTFChars(env, strFileName, szFileName);
	free(pSamples);
	return bResult ? JNI_TRUE : JNI_FALSE;
}

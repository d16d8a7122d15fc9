/*
 * Stand-in for the native game library libgame.so (the game itself is not part of this
 * project): it defines the native method that GeMemory calls and prints what it receives.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_caldaza_op_GeMemory_nativeTrim(JNIEnv *env, jclass cls, jint level)
{
	printf("libgame: nativeTrim %d\n", (int) level);
	fflush(stdout);
}

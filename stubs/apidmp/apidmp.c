/*
 * Stand-in for the native API DMP signature library (apidmp.so, the Mac jnilib files and the
 * Windows DLLs). It exports the JNI function of each native method of the library's managers and
 * hands the call on to the static method of the same name in apidmp.ApiDmp, its Java part.
 */
#include <jni.h>
#include <stdarg.h>

#define PDF_P12 "([BLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)[Ljava/lang/Object;"
#define SOAP_P12 "([BLjava/lang/String;Ljava/lang/String;[[B[Ljava/lang/String;)[Ljava/lang/Object;"
#define PDF_CPS "([BZLjava/lang/String;Ljava/lang/String;)[Ljava/lang/Object;"
#define SOAP_CPS "([BZ[[B[Ljava/lang/String;)[Ljava/lang/Object;"

static jclass stand_in(JNIEnv *env)
{
	return (*env)->FindClass(env, "apidmp/ApiDmp");
}

/* Calls the static method name (signature sig) of apidmp.ApiDmp with the arguments that follow. */
static jobject forward(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass c = stand_in(env);
	jmethodID m;
	jobject result;
	va_list args;

	if (c == NULL || (m = (*env)->GetStaticMethodID(env, c, name, sig)) == NULL)
		return NULL;
	va_start(args, sig);
	result = (*env)->CallStaticObjectMethodV(env, c, m, args);
	va_end(args);
	return result;
}

#define P12_MANAGER(os) \
JNIEXPORT jobjectArray JNICALL Java_com_tallavik_xds_signature_##os##_PKCS12SignatureManagerImpl_signerPdfP12( \
	JNIEnv *env, jclass c, jbyteArray pdf, jstring path, jstring password, jstring fieldName, jstring reason) \
{ \
	return forward(env, "signerPdfP12", PDF_P12, pdf, path, password, fieldName, reason); \
} \
JNIEXPORT jobjectArray JNICALL Java_com_tallavik_xds_signature_##os##_PKCS12SignatureManagerImpl_signerSoapP12( \
	JNIEnv *env, jclass c, jbyteArray xml, jstring path, jstring password, jobjectArray docs, jobjectArray names) \
{ \
	return forward(env, "signerSoapP12", SOAP_P12, xml, path, password, docs, names); \
}

#define CPS_MANAGER(os) \
JNIEXPORT jobjectArray JNICALL Java_com_tallavik_xds_signature_##os##_CPSSignatureManagerImpl_signerPdf( \
	JNIEnv *env, jclass c, jbyteArray pdf, jboolean askForPin, jstring fieldName, jstring reason) \
{ \
	return forward(env, "signerPdf", PDF_CPS, pdf, askForPin, fieldName, reason); \
} \
JNIEXPORT jobjectArray JNICALL Java_com_tallavik_xds_signature_##os##_CPSSignatureManagerImpl_signerSoap( \
	JNIEnv *env, jclass c, jbyteArray xml, jboolean askForPin, jobjectArray docs, jobjectArray names) \
{ \
	return forward(env, "signerSoap", SOAP_CPS, xml, askForPin, docs, names); \
}

P12_MANAGER(linux)
P12_MANAGER(win)
CPS_MANAGER(linux)
CPS_MANAGER(mac)
CPS_MANAGER(win)

JNIEXPORT jint JNICALL Java_com_tallavik_xds_signature_CPSSignatureManagerAbs_generateDelegationToken(JNIEnv *env, jclass c)
{
	jclass stub = stand_in(env);
	jmethodID m;

	if (stub == NULL || (m = (*env)->GetStaticMethodID(env, stub, "generateDelegationToken", "()I")) == NULL)
		return 0;
	return (*env)->CallStaticIntMethod(env, stub, m);
}

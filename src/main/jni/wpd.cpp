/*
 * The native library "wpd" of WPVDocumentActivity: converts a WordPerfect document to an HTML page
 * with libwpd and librevenge's HTML generator, and its embedded WPG graphics to SVG with libwpg.
 */
#include <jni.h>

#include <string>
#include <vector>

#include <libwpd/libwpd.h>
#include <libwpg/libwpg.h>
#include <librevenge/librevenge.h>
#include <librevenge-stream/librevenge-stream.h>
#include <librevenge-generators/librevenge-generators.h>

namespace
{

// Stands in the text for an embedded graphic until its img tag replaces it (U+E000, private use)
const std::string IMAGE_MARK = "\xEE\x80\x80";

/*
 * The HTML generator, counting the closed paragraphs and lines for the conversion task's
 * progress, and keeping the embedded graphics as SVG.
 */
class WPVHTMLGenerator : public librevenge::RVNGHTMLTextGenerator
{
public:
	WPVHTMLGenerator(librevenge::RVNGString &document, JNIEnv *env, jobject task, bool svg)
		: librevenge::RVNGHTMLTextGenerator(document), mEnv(env), mTask(task), mSVG(svg), mLines(0)
	{
		mLogLine = env->GetMethodID(env->GetObjectClass(task), "logLine", "(I)V");
	}

	void closeParagraph() override
	{
		librevenge::RVNGHTMLTextGenerator::closeParagraph();
		logLine();
	}

	void insertLineBreak() override
	{
		librevenge::RVNGHTMLTextGenerator::insertLineBreak();
		logLine();
	}

	void insertBinaryObject(const librevenge::RVNGPropertyList &propList) override
	{
		if(!mSVG || !propList["librevenge:mime-type"] || !propList["office:binary-data"]
				|| propList["librevenge:mime-type"]->getStr() != "image/x-wpg")
			return;
		librevenge::RVNGBinaryData data(propList["office:binary-data"]->getStr());
		librevenge::RVNGInputStream *input = data.getDataStream();
		librevenge::RVNGStringVector svg;
		librevenge::RVNGSVGDrawingGenerator generator(svg, "");
		bool parsed = libwpg::WPGraphics::parse(input, &generator);
		if(!parsed)
		{
			// WordPerfect 5 embeds its WPG1 graphics without their file header
			svg.clear();
			input->seek(0, librevenge::RVNG_SEEK_SET);
			parsed = libwpg::WPGraphics::parse(input, &generator, libwpg::WPG_WPG1);
		}
		if(!parsed || svg.empty())
			return;
		mImages.push_back(std::string("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n")
				+ svg[0].cstr());
		insertText(IMAGE_MARK.c_str());
	}

	std::vector<std::string> mImages;

private:
	void logLine()
	{
		// A Java exception stops the calls: it is thrown when the conversion returns
		if(mLogLine && !mEnv->ExceptionCheck())
			mEnv->CallVoidMethod(mTask, mLogLine, (jint) ++mLines);
	}

	JNIEnv *mEnv;
	jobject mTask;
	jmethodID mLogLine;
	bool mSVG;
	int mLines;
};

jbyteArray toBytes(JNIEnv *env, const std::string &s)
{
	jbyteArray bytes = env->NewByteArray((jsize) s.size());
	env->SetByteArrayRegion(bytes, 0, (jsize) s.size(), (const jbyte *) s.data());
	return bytes;
}

std::string toString(JNIEnv *env, jstring s)
{
	const char *chars = env->GetStringUTFChars(s, nullptr);
	std::string ret(chars);
	env->ReleaseStringUTFChars(s, chars);
	return ret;
}

}

/*
 * Returns the page, or null when the file is not a WordPerfect document that libwpd reads. Each
 * embedded graphic goes into images under its file name, and the page shows it from
 * imageDirPath/name.
 */
extern "C" JNIEXPORT jstring JNICALL
Java_com_cyrerix_wordperfectviewer_WPVDocumentActivity_htmlFromJNI(JNIEnv *env, jobject,
		jobject task, jstring path, jdouble, jstring imageDirPath, jstring, jboolean nativeSVGSupport,
		jint, jobject images)
{
	librevenge::RVNGFileStream input(toString(env, path).c_str());
	if(libwpd::WPDocument::isFileFormatSupported(&input) != libwpd::WPD_CONFIDENCE_EXCELLENT)
		return nullptr;
	input.seek(0, librevenge::RVNG_SEEK_SET);

	librevenge::RVNGString document;
	WPVHTMLGenerator generator(document, env, task, nativeSVGSupport);
	if(libwpd::WPDocument::parse(&input, &generator, nullptr) != libwpd::WPD_OK || env->ExceptionCheck())
		return nullptr;

	std::string html(document.cstr());
	std::string imageDir = librevenge::RVNGString::escapeXML(toString(env, imageDirPath).c_str()).cstr();
	jmethodID put = env->GetMethodID(env->GetObjectClass(images), "put",
			"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
	size_t mark = 0;
	for(size_t i = 0; i < generator.mImages.size(); i++)
	{
		std::string name = "image" + std::to_string(i) + ".svg";
		jstring jname = env->NewStringUTF(name.c_str());
		jbyteArray bytes = toBytes(env, generator.mImages[i]);
		env->DeleteLocalRef(env->CallObjectMethod(images, put, jname, bytes));
		env->DeleteLocalRef(jname);
		env->DeleteLocalRef(bytes);

		mark = html.find(IMAGE_MARK, mark);
		if(mark != std::string::npos)
			html.replace(mark, IMAGE_MARK.size(), "<img src=\"" + imageDir + "/" + name + "\" alt=\"\">");
	}

	// NewStringUTF would mangle the characters outside the BMP
	jclass stringClass = env->FindClass("java/lang/String");
	jmethodID init = env->GetMethodID(stringClass, "<init>", "([BLjava/lang/String;)V");
	return (jstring) env->NewObject(stringClass, init, toBytes(env, html), env->NewStringUTF("UTF-8"));
}

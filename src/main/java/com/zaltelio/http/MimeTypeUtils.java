/*
 * Maps a file name to a MIME type string by looking up its extension in a fixed table. The class's
 * static initializer fills the table once, before getMimeType can run, and the table is only read
 * afterwards. getMimeType lowercases the extension and prefers a two-part key when one exists. It
 * falls back to "application/octet-stream" for null, empty, dotless or unknown names.
 */
package com.zaltelio.http;

public class MimeTypeUtils{

	
	/**
	 * Keys are extensions without their leading dot. Keys must be lower case because getMimeType
	 * lowercases the extension before lookup, so a key such as "Doc" could never match. A key with
	 * one inner dot, like "pcf.z", can be reached as a two-part key. A key with two inner dots is
	 * never looked up: "x.a.b.c" only tries "b.c" and then "c".
	 */
	private static BugData<String, String> types = new BugData<>();
	static {
		// Keys may start with digits, as here. The extension is compared as text and never parsed,
		// so "call.323" returns "text/h323".
		types.put("323", "text/h323");
		types.put("907", "drawing/907");
		types.put("ai", "application/postscript");
		types.put("aif", "audio/x-aiff");
		types.put("aifc", "audio/x-aiff");
		types.put("aiff", "audio/x-aiff");
		types.put("asa", "text/asa");
		types.put("asp", "text/asp");
		types.put("au", "audio/basic");
		types.put("avi", "video/avi");
		types.put("awf", "application/vnd.adobe.workflow");
		types.put("biz", "text/xml");
		// "class", and later "bin" and "exe", map to "application/octet-stream", which is also the
		// fallback. These entries return exactly what an unknown name would.
		types.put("class", "application/octet-stream");
		types.put("cml", "text/xml");
		types.put("css", "text/css");
		types.put("dcd", "text/xml");
		types.put("doc", "application/msword"); 
		types.put("dot", "application/msword");
		types.put("dtd", "text/xml");
		types.put("dwf", "Model/vnd.dwf");
		types.put("edn", "application/vnd.adobe.edn");
		types.put("eml", "message/rfc822");
		types.put("ent", "text/xml");
		types.put("eps", "application/postscript");
		types.put("fax", "image/fax");
		types.put("fdf", "application/vnd.fdf");
		types.put("fif", "application/fractals");
		types.put("fo", "text/xml");
		types.put("gif", "image/gif");
		types.put("hta", "application/hta");
		types.put("htm", "text/html");
		types.put("html", "text/html");
		types.put("htt", "text/webviewhtml");
		types.put("htx", "text/html");
		types.put("java", "text/x-java");
		// "jfif", "jpe", "jpeg" and "jpg" all give "image/jpeg", and many other types are shared
		// in the same way. As a result the table cannot be inverted to get a single extension back
		// from a type. Traced: "Photo.JPG" lowercases to "jpg" and returns "image/jpeg".
		types.put("jfif", "image/jpeg");
		types.put("jpe", "image/jpeg");
		types.put("jpeg", "image/jpeg");
		types.put("jpg", "image/jpeg");
		// A name such as "index.jsp" is reported as "text/html", the same as "htm", "html", "htx",
		// "stm" and "plg".
		types.put("jsp", "text/html");
		types.put("m3u", "audio/x-mpegurl");
		types.put("m4e", "video/mpeg4");
		types.put("math", "text/xml");
		types.put("mdb", "application/msaccess");
		types.put("mht", "message/rfc822");
		types.put("mhtml", "message/rfc822");
		types.put("mid", "audio/midi");
		types.put("midi", "audio/midi");
		types.put("mml", "text/mathml");
		types.put("mp1", "audio/mp1");
		types.put("mp2", "audio/mpeg");
		types.put("mp2v", "video/mpeg");
		// Each key is an exact string, so its first letters don't decide the major type. "mp2" and
		// "mp3" give audio/mpeg, while "mp2v", "mpg" and "mpeg" give video/mpeg.
		types.put("mp3", "audio/mpeg");
		types.put("mp4", "video/mp4");
		types.put("mpeg", "video/mpeg");
		types.put("mpg", "video/mpeg");
		types.put("mpv", "video/mpg");
		types.put("mpv2", "video/mpeg");
		types.put("mtx", "text/xml");
		types.put("net", "image/pnetvue");
		types.put("nws", "message/rfc822");
		types.put("p10", "application/pkcs10");
		types.put("pdf", "application/pdf");
		types.put("pdx", "application/vnd.adobe.pdx");
		types.put("plg", "text/html");
		types.put("pls", "audio/x-scpls");
		types.put("png", "image/png");
		types.put("ps", "application/postscript");
		types.put("rdf", "application/rdf+xml");
		types.put("rmf", "application/vnd.adobe.rmf");
		types.put("rmi", "audio/mid");
		types.put("rtf", "text/rtf");
		types.put("sdp", "application/vnd.stardivision.impress");
		types.put("smi", "application/smil");
		types.put("smil", "application/smil");
		types.put("snd", "audio/basic");
		types.put("sol", "text/plain");
		types.put("sor", "text/plain");
		types.put("spl", "application/futuresplash");
		types.put("spp", "text/xml");
		types.put("ssm", "application/streamingmedia");
		types.put("stm", "text/html");
		types.put("svg", "image/svg+xml");
		types.put("tif", "image/tiff");
		types.put("tiff", "image/tiff");
		types.put("tld", "text/xml");
		types.put("tsd", "text/xml");
		types.put("txt", "text/plain");
		types.put("uls", "text/iuls");
		types.put("vdx", "application/vnd.visio");
		types.put("vml", "text/xml");
		types.put("vsd", "application/vnd.visio");
		types.put("vss", "application/vnd.visio");
		types.put("vst", "application/vnd.visio");
		types.put("vsw", "application/vnd.visio");
		types.put("vsx", "application/vnd.visio");
		types.put("vtx", "application/vnd.visio");
		types.put("vxml", "text/xml");
		types.put("wav", "audio/x-wav");
		types.put("wbmp", "image/vnd.wap.wbmp");
		types.put("wiz", "application/msword");
		types.put("wml", "text/vnd.wap.wml");
		types.put("wsc", "text/scriptlet");
		types.put("wsdl", "text/xml");
		types.put("xdp", "application/vnd.adobe.xdp");
		types.put("xdr", "text/xml");
		types.put("xfd", "application/vnd.adobe.xfd");
		types.put("xfdf", "application/vnd.adobe.xfdf");
		types.put("xhtml", "application/xhtml+xml");
		types.put("xml", "text/xml");
		types.put("xpl", "audio/scpls");
		types.put("xq", "text/xml");
		types.put("xql", "text/xml");
		types.put("xquery", "text/xml");
		types.put("xsd", "text/xml");
		types.put("xsl", "text/xml");
		types.put("xslt", "text/xml");
		
		// "3gp" is a video type, but "3gpp" further down is an audio type. Because lookups are
		// exact, "clip.3gp" gives "video/3gpp" and "clip.3gpp" gives "audio/3gpp".
		types.put("3gp", "video/3gpp");
		types.put("apk", "application/vnd.android.package-archive");
		types.put("asf", "video/x-ms-asf");
		types.put("bin", "application/octet-stream");
		types.put("bmp", "image/bmp");
		// Single-letter keys such as "c", "h", "z", "o", "t", "d" and "p" match any name whose
		// last dot is followed by just that letter. For example, "notes.d" gives "text/x-dsrc" and
		// "main.c" gives "text/x-csrc".
		types.put("c", "text/x-csrc");
		types.put("conf", "text/plain");
		types.put("cpp", "text/x-c++src");
		types.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		types.put("xls", "application/vnd.ms-excel");
		types.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		types.put("exe", "application/octet-stream");
		types.put("gtar", "application/x-gtar");
		// "backup.tar.gz" reaches this entry and gets "application/x-gzip". "backup.tgz" instead
		// reaches "tgz" below and gets "application/x-gtar".
		types.put("gz", "application/x-gzip");
		types.put("h", "text/x-chdr");
		types.put("jar", "application/java-archive");
		types.put("js", "application/x-javascript");
		types.put("log", "text/plain");
		types.put("m4a", "audio/mpeg");
		types.put("m4b", "audio/mp4a-latm");
		types.put("m4p", "audio/mp4a-latm");
		types.put("m4u", "video/vnd.mpegurl");
		types.put("m4v", "video/m4v");
		types.put("mov", "video/quicktime");
		types.put("mpc", "application/vnd.mpohun.certificate");
		types.put("mpe", "video/mpeg");
		types.put("mpg4", "video/mp4");
		types.put("mpga", "audio/mpeg");
		types.put("msg", "application/vnd.ms-outlook");
		types.put("ogg", "application/ogg");
		types.put("pps", "application/vnd.ms-powerpoint");
		types.put("ppt", "application/vnd.ms-powerpoint");
		types.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		types.put("prop", "text/plain");
		types.put("rc", "text/plain");
		types.put("rmvb", "audio/x-pn-realaudio");
		types.put("sh", "text/plain");
		types.put("tar", "application/x-tar");
		types.put("tgz", "application/x-gtar");
		types.put("wma", "audio/x-ms-wma");
		types.put("wmv", "video/x-ms-wmv");
		types.put("wps", "application/vnd.ms-works");
		// This is the one-part match for names ending ".z". "data.z" reaches it and gets
		// "application/x-compress", but "font.pcf.z" is caught earlier by the two-part key "pcf.z"
		// and never gets here.
		types.put("z", "application/x-compress");
		types.put("zip", "application/zip");
		
		types.put("ez", "application/andrew-inset");
		types.put("tsp", "application/dsptype");
		types.put("epub", "application/epub+zip");
		types.put("hqx", "application/mac-binhex40");
		types.put("nb", "application/mathematica");
		types.put("oda", "application/oda");
		types.put("oga", "application/ogg");
		types.put("key", "application/pgp-keys");
		types.put("pgp", "application/pgp-signature");
		types.put("prf", "application/pics-rules");
		types.put("cer", "application/pkix-cert");
		types.put("rar", "application/rar");
		types.put("rss", "application/rss+xml");
		types.put("cdy", "application/vnd.cinderella");
		types.put("stl", "application/vnd.ms-pki.stl");
		types.put("odb", "application/vnd.oasis.opendocument.database");
		types.put("odf", "application/vnd.oasis.opendocument.formula");
		types.put("odg", "application/vnd.oasis.opendocument.graphics");
		types.put("otg", "application/vnd.oasis.opendocument.graphics-template");
		types.put("odi", "application/vnd.oasis.opendocument.image");
		types.put("odp", "application/vnd.oasis.opendocument.presentation");
		types.put("otp", "application/vnd.oasis.opendocument.presentation-template");
		types.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
		types.put("ots", "application/vnd.oasis.opendocument.spreadsheet-template");
		types.put("odt", "application/vnd.oasis.opendocument.text");
		types.put("odm", "application/vnd.oasis.opendocument.text-master");
		types.put("ott", "application/vnd.oasis.opendocument.text-template");
		types.put("oth", "application/vnd.oasis.opendocument.text-web");
		types.put("kml", "application/vnd.google-earth.kml+xml");
		types.put("kmz", "application/vnd.google-earth.kmz");
		types.put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
		types.put("xlt", "application/vnd.ms-excel");
		types.put("xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
		types.put("pot", "application/vnd.ms-powerpoint");
		types.put("potx", "application/vnd.openxmlformats-officedocument.presentationml.template");
		types.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
		types.put("cod", "application/vnd.rim.cod");
		types.put("mmf", "application/vnd.smaf");
		types.put("sdc", "application/vnd.stardivision.calc");
		types.put("sda", "application/vnd.stardivision.draw");
		types.put("sdd", "application/vnd.stardivision.impress");
		types.put("smf", "application/vnd.stardivision.math");
		types.put("sdw", "application/vnd.stardivision.writer");
		types.put("vor", "application/vnd.stardivision.writer");
		types.put("sgl", "application/vnd.stardivision.writer-global");
		types.put("sxc", "application/vnd.sun.xml.calc");
		types.put("stc", "application/vnd.sun.xml.calc.template");
		types.put("sxd", "application/vnd.sun.xml.draw");
		types.put("std", "application/vnd.sun.xml.draw.template");
		types.put("sxi", "application/vnd.sun.xml.impress");
		types.put("sti", "application/vnd.sun.xml.impress.template");
		types.put("sxm", "application/vnd.sun.xml.math");
		types.put("sxw", "application/vnd.sun.xml.writer");
		types.put("sxg", "application/vnd.sun.xml.writer.global");
		types.put("stw", "application/vnd.sun.xml.writer.template");
		types.put("abw", "application/x-abiword");
		types.put("dmg", "application/x-apple-diskimage");
		types.put("bcpio", "application/x-bcpio");
		types.put("torrent", "application/x-bittorrent");
		types.put("cdf", "application/x-cdf");
		types.put("vcd", "application/x-cdlink");
		types.put("pgn", "application/x-chess-pgn");
		types.put("cpio", "application/x-cpio");
		types.put("deb", "application/x-debian-package");
		types.put("udeb", "application/x-debian-package");
		types.put("dcr", "application/x-director");
		types.put("dir", "application/x-director");
		types.put("dxr", "application/x-director");
		types.put("dms", "application/x-dms");
		types.put("wad", "application/x-doom");
		types.put("dvi", "application/x-dvi");
		types.put("pfa", "application/x-font");
		types.put("pfb", "application/x-font");
		types.put("gsf", "application/x-font");
		types.put("pcf", "application/x-font");
		// This is the only key that holds a dot, so it is the only one the two-part branch of
		// getMimeType can hit. Traced: for "font.PCF.Z" the last dot precedes "Z" and the dot
		// before it precedes "PCF". "pcf.z" is a key, so the result is "application/x-font" rather
		// than the "application/x-compress" that "z" alone would give.
		types.put("pcf.z", "application/x-font");
		types.put("mm", "application/x-freemind");
		types.put("gnumeric", "application/x-gnumeric");
		types.put("sgf", "application/x-go-sgf");
		types.put("gcf", "application/x-graphing-calculator");
		types.put("taz", "application/x-gtar");
		types.put("hdf", "application/x-hdf");
		types.put("hwp", "application/x-hwp");
		types.put("ica", "application/x-ica");
		types.put("ins", "application/x-internet-signup");
		types.put("isp", "application/x-internet-signup");
		types.put("iii", "application/x-iphone");
		types.put("iso", "application/x-iso9660-image");
		types.put("jmz", "application/x-jmol");
		types.put("chrt", "application/x-kchart");
		types.put("kil", "application/x-killustrator");
		types.put("skp", "application/x-koan");
		types.put("skd", "application/x-koan");
		types.put("skt", "application/x-koan");
		types.put("skm", "application/x-koan");
		types.put("kpr", "application/x-kpresenter");
		types.put("kpt", "application/x-kpresenter");
		types.put("ksp", "application/x-kspread");
		types.put("kwd", "application/x-kword");
		types.put("kwt", "application/x-kword");
		types.put("latex", "application/x-latex");
		types.put("lha", "application/x-lha");
		types.put("lzh", "application/x-lzh");
		types.put("lzx", "application/x-lzx");
		types.put("frm", "application/x-maker");
		types.put("maker", "application/x-maker");
		types.put("frame", "application/x-maker");
		types.put("fb", "application/x-maker");
		types.put("book", "application/x-maker");
		types.put("fbdoc", "application/x-maker");
		types.put("mif", "application/x-mif");
		types.put("wmd", "application/x-ms-wmd");
		types.put("wmz", "application/x-ms-wmz");
		types.put("msi", "application/x-msi");
		types.put("pac", "application/x-ns-proxy-autoconfig");
		types.put("nwc", "application/x-nwc");
		types.put("o", "application/x-object");
		types.put("oza", "application/x-oz-application");
		types.put("pem", "application/x-pem-file");
		types.put("p12", "application/x-pkcs12");
		types.put("pfx", "application/x-pkcs12");
		types.put("p7r", "application/x-pkcs7-certreqresp");
		types.put("crl", "application/x-pkcs7-crl");
		types.put("qtl", "application/x-quicktimeplayer");
		types.put("shar", "application/x-shar");
		types.put("swf", "application/x-shockwave-flash");
		types.put("sit", "application/x-stuffit");
		types.put("sv4cpio", "application/x-sv4cpio");
		types.put("sv4crc", "application/x-sv4crc");
		types.put("texinfo", "application/x-texinfo");
		types.put("texi", "application/x-texinfo");
		types.put("t", "application/x-troff");
		types.put("roff", "application/x-troff");
		types.put("man", "application/x-troff-man");
		types.put("ustar", "application/x-ustar");
		types.put("src", "application/x-wais-source");
		types.put("wz", "application/x-wingz");
		types.put("webarchive", "application/x-webarchive");
		// This key has no dot. "page.webarchive.xml" therefore does not reach it: "webarchive.xml"
		// is not a key, so the last part "xml" is used and the result is "text/xml".
		types.put("webarchivexml", "application/x-webarchive-xml");
		types.put("crt", "application/x-x509-server-cert");
		types.put("xcf", "application/x-xcf");
		types.put("fig", "application/x-xfig");
		types.put("3gpp", "audio/3gpp");
		types.put("3gpp2", "video/3gpp2");
		types.put("3g2", "video/3gpp2");
		types.put("aac", "audio/aac-adts");
		types.put("amr", "audio/amr");
		types.put("awb", "audio/amr-wb");
		types.put("flac", "application/x-flac");
		types.put("imy", "audio/imelody");
		types.put("ota", "audio/midi");
		types.put("kar", "audio/midi");
		types.put("rtttl", "audio/midi");
		types.put("xmf", "audio/midi");
		types.put("mxmf", "audio/mobile-xmf");
		types.put("mpega", "audio/mpeg");
		types.put("sid", "audio/prs.sid");
		types.put("gsm", "audio/x-gsm");
		types.put("mka", "audio/x-matroska");
		types.put("wax", "audio/x-ms-wax");
		types.put("ra", "audio/x-realaudio");
		types.put("rm", "audio/x-pn-realaudio");
		types.put("ram", "audio/x-pn-realaudio");
		types.put("sd2", "audio/x-sd2");
		types.put("ico", "image/ico");
		types.put("cur", "image/ico");
		types.put("ief", "image/ief");
		types.put("pcx", "image/pcx");
		types.put("svgz", "image/svg+xml");
		types.put("djvu", "image/vnd.djvu");
		types.put("djv", "image/vnd.djvu");
		types.put("webp", "image/webp");
		types.put("dng", "image/x-adobe-dng");
		types.put("cr2", "image/x-canon-cr2");
		types.put("ras", "image/x-cmu-raster");
		types.put("cdr", "image/x-coreldraw");
		types.put("pat", "image/x-coreldrawpattern");
		types.put("cdt", "image/x-coreldrawtemplate");
		types.put("cpt", "image/x-corelphotopaint");
		types.put("raf", "image/x-fuji-raf");
		types.put("art", "image/x-jg");
		types.put("jng", "image/x-jng");
		types.put("nef", "image/x-nikon-nef");
		types.put("nrw", "image/x-nikon-nrw");
		types.put("orf", "image/x-olympus-orf");
		types.put("rw2", "image/x-panasonic-rw2");
		types.put("pef", "image/x-pentax-pef");
		types.put("psd", "image/x-photoshop");
		types.put("pnm", "image/x-portable-anymap");
		types.put("pbm", "image/x-portable-bitmap");
		types.put("pgm", "image/x-portable-graymap");
		types.put("ppm", "image/x-portable-pixmap");
		types.put("srw", "image/x-samsung-srw");
		types.put("arw", "image/x-sony-arw");
		types.put("rgb", "image/x-rgb");
		types.put("xbm", "image/x-xbitmap");
		types.put("xpm", "image/x-xpixmap");
		types.put("xwd", "image/x-xwindowdump");
		types.put("igs", "model/iges");
		types.put("iges", "model/iges");
		types.put("msh", "model/mesh");
		types.put("mesh", "model/mesh");
		types.put("silo", "model/mesh");
		types.put("ics", "text/calendar");
		types.put("icz", "text/calendar");
		types.put("csv", "text/comma-separated-values");
		types.put("asc", "text/plain");
		types.put("text", "text/plain");
		types.put("diff", "text/plain");
		types.put("po", "text/plain");
		types.put("rtx", "text/richtext");
		types.put("phps", "text/text");
		types.put("tsv", "text/tab-separated-values");
		types.put("bib", "text/x-bibtex");
		types.put("boo", "text/x-boo");
		types.put("hpp", "text/x-c++hdr");
		// Keys may contain characters such as "+". getMimeType passes the extension straight to
		// containsKey and get, so "util.H++" lowercases to "h++" and returns "text/x-c++hdr".
		types.put("h++", "text/x-c++hdr");
		types.put("hxx", "text/x-c++hdr");
		types.put("hh", "text/x-c++hdr");
		types.put("c++", "text/x-c++src");
		types.put("cc", "text/x-c++src");
		types.put("cxx", "text/x-c++src");
		types.put("htc", "text/x-component");
		types.put("csh", "text/x-csh");
		types.put("d", "text/x-dsrc");
		types.put("hs", "text/x-haskell");
		types.put("lhs", "text/x-literate-haskell");
		types.put("moc", "text/x-moc");
		types.put("p", "text/x-pascal");
		types.put("pas", "text/x-pascal");
		types.put("gcd", "text/x-pcs-gcd");
		types.put("etx", "text/x-setext");
		types.put("tcl", "text/x-tcl");
		types.put("tex", "text/x-tex");
		types.put("ltx", "text/x-tex");
		types.put("sty", "text/x-tex");
		types.put("cls", "text/x-tex");
		types.put("vcs", "text/x-vcalendar");
		types.put("vcf", "text/x-vcard");
		types.put("dl", "video/dl");
		types.put("dif", "video/dv");
		types.put("dv", "video/dv");
		types.put("fli", "video/fli");
		types.put("ts", "video/mp2ts");
		types.put("vob", "video/mpeg");
		types.put("qt", "video/quicktime");
		types.put("mxu", "video/vnd.mpegurl");
		types.put("webm", "video/webm");
		types.put("lsf", "video/x-la-asf");
		types.put("lsx", "video/x-la-asf");
		types.put("mkv", "video/x-matroska");
		types.put("mng", "video/x-mng");
		types.put("asx", "video/x-ms-asf");
		types.put("wm", "video/x-ms-wm");
		types.put("wmx", "video/x-ms-wmx");
		types.put("wvx", "video/x-ms-wvx");
		types.put("movie", "video/x-sgi-movie");
		types.put("wrf", "video/x-webex");
		types.put("ice", "x-conference/x-cooltalk");
		// The field is private and no method here writes to it, so the set of known types can only
		// change by editing this block.
		types.put("sisx", "x-epoc/x-sisx-app");

	}

	/**
	 * Resolves the type from the text after the last dot in fileName, or after the one before it when
	 * those two parts make a key, as "pcf.z" does. The whole string is used, so
	 * a path such as "dir.v1/readme" yields the extension "v1/readme", which is not in the table
	 * and falls back to octet-stream.
	 */
	public static String getMimeType(String fileName) {
		// Null is tested before isEmpty and before any indexOf, so a null name returns the
		// fallback instead of throwing.
		if (fileName==null||fileName.isEmpty()) {
			return "application/octet-stream";
		}
		// The last dot is used, so only the final extension counts, save a two-part key of the
		// table such as "pcf.z". For example, "backup.tar.gz" gives "gz" and maps to
		// "application/x-gzip", not the tar type.
		int i=fileName.lastIndexOf(".");
		// A name with no dot at all, such as "Makefile" or "README", returns the fallback without
		// any table lookup.
		if (i==-1) {
			return "application/octet-stream";
		}
		// Searches for an earlier dot strictly before i. For ".gz", i is 0 and fromIndex is -1,
		// and String.lastIndexOf then returns -1. No two-part check runs, and the extension is
		// "gz".
		int k=fileName.lastIndexOf(".", i - 1);
		// The two-part candidate is also lowercased before lookup. It is taken only when it is a
		// key. So "backup.tar.gz" stays on "gz", while "font.pcf.z" moves i back to the earlier
		// dot.
		if (k!=-1&&types.containsKey(fileName.substring(k + 1).toLowerCase())) {
			i=k;
		}
		// The parameter is reused, and from here on it holds only the lowercased extension. For
		// example, "Report.PDF" becomes "pdf".
		fileName=fileName.substring(i + 1).toLowerCase();
		if (types.containsKey(fileName)) {
			// get returns an entry of the table, and getValue yields its type string. The
			// containsKey test just above means get is only asked for a key the table holds.
			return types.get(fileName).getValue();
		}
		else {
			return "application/octet-stream";
		}
	}
}

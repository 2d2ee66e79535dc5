/*
 * Parses a file into vCards using the ez-vcard reader that matches the given extension, and treats
 * any other extension as plain vCard text. Each reader returns null when parsing throws, and an
 * empty list when nothing is found.
 */
package zennetro.vcfcontactsviewer.show

import android.util.Log

import ezvcard.VCard
import ezvcard.io.html.HCardParser
import ezvcard.io.json.JCardReader
import ezvcard.io.text.VCardReader
import ezvcard.io.xml.XCardReader

import java.io.File

object VCardReaders {

    fun readVCards(file : File, ext : String) : List<VCard>? {

        // The match is exact and case-sensitive, so "XML" or "JSON" falls to the else branch and
        // is read as vCard text.
        return when (ext) {
            "vcf" -> readVcfVCards(file)
            "xml" -> readXmlVCards(file)
            "html" -> readHTMLVCards(file)
            "json" -> readJSONVCards(file)
            else -> readVcfVCards(file)
        }

    }

    //если из файла напрямую ничего не прочитано, повторяем разбор по обрезанному тексту файла
    private fun readVcfVCards(file: File) : List<VCard>? {

        return try {

            val mutableList = mutableListOf<VCard>()

            val fileReader = VCardReader(file)

            val vCardList = fileReader.readAll()

            if (vCardList.isEmpty()) {

                fileReader.close()

                // For this second pass, the whole file is read into memory as one string.
                val vcardReader = VCardReader(file.readText().trim())

                mutableList.addAll(vcardReader.readAll())

                vcardReader.close()

            } else {

                mutableList.addAll(vCardList)

                fileReader.close()

            }

            mutableList

        } catch (e : Exception) {

            e.printStackTrace()
            null

        }

    }

    private fun readXmlVCards(file : File) : List<VCard>? {

        val mutableList = mutableListOf<VCard>()

        // Unlike in the other readers, the reader is created outside the try, so anything its
        // creation throws is not turned into null.
        val reader = XCardReader(file)

        try {

            mutableList.addAll(reader.readAll())

        } catch (e : Exception) {

            e.printStackTrace()
            return null

        } finally {

            // Runs even when reading fails, logging any parser warnings before closing the reader.
            Log.d("xcard_w",reader.warnings.joinToString())
            reader.close()

        }

        return mutableList

    }

    private fun readJSONVCards(file : File) : List<VCard>? {

        val mutableList = mutableListOf<VCard>()

        try {

            // use closes the reader whether reading succeeds or throws.
            JCardReader(file).use { reader ->

                mutableList.addAll(reader.readAll())

            }

        } catch (e : Exception) {

            e.printStackTrace()
            return null

        }

        return mutableList

    }

    private fun readHTMLVCards(file : File) : List<VCard>? {

        val mutableList = mutableListOf<VCard>()

        try {

            val reader = HCardParser(file)

            mutableList.addAll(reader.readAll())

            reader.close()

        } catch (e : Exception) {

            e.printStackTrace()
            return null

        }

        return mutableList

    }

}

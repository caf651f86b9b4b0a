/*
 * Reads a global alias workbook and keeps only its custom words, turning each into a
 * CustomWordsAliasesDTO. The field, public-field and table handlers are never called, so the
 * per-table maps of the base class stay empty.
 */
package com.solberix.plugin.conversation.util.excel.reader;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.constants.ConversationConstants;
import com.solberix.plugin.conversation.dto.CustomWordsAliasesDTO;
import com.solberix.plugin.conversation.util.excel.data.AliasesData;
import com.solberix.plugin.conversation.util.excel.listener.AliasesReadListener;

import java.io.InputStream;
import java.util.List;

public class GlobalAliasesExcelReader extends SubjectAliasesExcelReader {

    public GlobalAliasesExcelReader(InputStream excelData, SubjectSchemaBean subjectSchemaBean) {
        super(excelData, subjectSchemaBean);
    }

    @Override
    public void doRead() {
        MultiSheetsExcelReader<AliasesData> dataMultiSheetsExcelReader = new MultiSheetsExcelReader<>();
        tableName2Aliases = dataMultiSheetsExcelReader.data(excelData).listener(AliasesReadListener::new).head(AliasesData.HEADERS).read();
        if (tableName2Aliases != null) {
            handleCustomerWordsAliases();
        }
    }

    //全局只需要处理“自定义词”即可
    @Override
    protected void handleCustomerWordsAliases() {
        // Entries outside the CUSTOM_WORDS group are ignored. A missing group skips the step, and
        // an empty list adds nothing.
        List<AliasesData> customWordList = tableName2Aliases.get(ConversationConstants.Excel.CUSTOM_WORDS);
        if (customWordList != null) {
            handleCustomWordList(customWordList);
        }
    }

    @Override
    protected void handleCustomWordList(List<AliasesData> customWordList) {
        for (AliasesData aliasesData : customWordList) {
            // The sentence is tied to a fixed subject-id string instead of the schema's subject
            // id, which is what separates global words from subject words.
            customerWordsAliases.add(new CustomWordsAliasesDTO(
                    QuerySentence.createSimpleSentence(aliasesData.getName(), "GLOBAL_ALIASE_SUBJECT_ID"),
                    getAliases(aliasesData), false));
        }
    }
}

package com.solberix.plugin.conversation.dao.card;

import com.solberix.plugin.conversation.entity.card.CardQuestionEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for CardQuestionEntity rows, built on the DAOSession passed in.
 */
public class CardQuestionDAO extends BaseDAO<CardQuestionEntity> {

    public CardQuestionDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<CardQuestionEntity> getEntityClass() {
        return CardQuestionEntity.class;
    }
}

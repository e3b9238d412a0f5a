/*
 * Response to a nickname change that can carry suggested nicknames. Its error type is
 * NicknameError.
 */
package com.ixrinor.pro.data;

import com.ixrinor.pro.data.apiresponses.ErrorContainer;
import com.ixrinor.pro.data.errors.NicknameError;

import java.util.List;

public class UpdateNickResponse extends ErrorContainer<NicknameError> {

    public List<String> suggestions;

    @Override
    public Class getErrorClass() {
        return NicknameError.class;
    }
}

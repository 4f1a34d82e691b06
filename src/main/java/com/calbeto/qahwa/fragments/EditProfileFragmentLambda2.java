package com.calbeto.qahwa.fragments;

import java.util.List;

import rx.functions.Func1;

final class EditProfileFragmentLambda2 implements Func1 {
    @Override
    public Object call(Object phoneRules) {
        return EditProfileFragment.toPhoneRules((List) phoneRules);
    }
}

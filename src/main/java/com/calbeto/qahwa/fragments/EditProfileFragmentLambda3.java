package com.calbeto.qahwa.fragments;

import java.util.List;

import rx.functions.Action1;

final class EditProfileFragmentLambda3 implements Action1 {

    private final EditProfileFragment mFragment;

    EditProfileFragmentLambda3(EditProfileFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void call(Object phoneRules) {
        mFragment.onPhoneRulesLoaded((List) phoneRules);
    }
}

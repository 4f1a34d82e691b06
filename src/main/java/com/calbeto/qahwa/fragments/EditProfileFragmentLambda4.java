package com.calbeto.qahwa.fragments;

import rx.functions.Action1;

final class EditProfileFragmentLambda4 implements Action1 {

    private final EditProfileFragment mFragment;

    EditProfileFragmentLambda4(EditProfileFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void call(Object throwable) {
        mFragment.onPhoneRulesLoadError((Throwable) throwable);
    }
}

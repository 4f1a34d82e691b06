package com.calbeto.qahwa.fragments;

import rx.functions.Action0;

final class EditProfileFragmentLambda5 implements Action0 {
    @Override
    public void call() {
        EditProfileFragment.onPhoneRulesLoadCompleted();
    }
}

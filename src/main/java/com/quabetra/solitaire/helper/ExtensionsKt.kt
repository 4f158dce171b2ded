package com.quabetra.solitaire.helper

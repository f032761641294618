package com.miletix.satprep;

/*
 * Maps each tracking provider to the details its entry screen needs: the string resource for the
 * tracking-number caption, whether an extra field is shown and required, which layout and
 * UIControl handle that field, a useTrackPackServer flag, and whether the provider is enabled.
 * Each constant is tied by its exact name to a TrackingProvider constant, which supplies the name
 * and the TrackingService. Its lower-cased name selects an R.drawable icon. Constants with bodies
 * override the default methods below. The constructors chain so that every value ends up with a
 * caption and a server flag.
 */
package br.com.callanix.trackpack.tracking;

import br.com.callanix.trackpack.R;

/**
 * <p/>
 * This enum is dependent from TrackingProvider Enums. The correct enum name must be set in order to find the communication parameters
 * and parser class. TrackingProviderUI stores just UI information and the map is 1-1.
 */
public enum TrackingProviderUI {
    TWOGOETRACE,
    FOURPX,
    A1AMAZON(R.string.amazonTrackingNumber),
    ACSCOURIER,
    AFLWIZ(R.string.awbNo),
    AIR21(R.string.awbNo),
    ANPOST,
    ARAMEX,
    /**
     * ASM, like every constant that returns a non-null extra label, makes hasExtra true, so its
     * screen gets an extra field. Unless isExtraRequired is also overridden, that field is
     * required.
     */
    ASM {
        public Integer getExtraLabel() {
            return R.string.asmExtra;
        }
    },
    AUSTRALIANAIREXPRESS,
    AUSTRALIAPOST,
    AUSTRIANPOST,
    AZULCARGO(R.string.awbNo),
    BELPOSTEMS,
    BLUEDART(R.string.waybillNo),
    BGPOST,
    BPOST,
    BRTIT,
    CANADAPOST,
    CHINAEMS,
    CHINAPOST,
    CHUNGHWAPOST,
    CHRONOPOST,
    CHRONOPOSTPORTUGAL,
    CITYLINKUK,
    CITYLINKEXPRESS,
    COLLECTPLUS,
    CORREIOS,
    CORREOARGENTINO,
    /**
     * Disabled, so main skips it, as it also skips KANGAROOMALAYSIA and RussianPost.
     */
    CORREOPARAGUAYO {
        @Override
        public boolean isEnabled() {
            return false;
        }
    },
    CORREOS,
    CORREOSESPANHA,
    COURIERPOST,
    /**
     * Passes its own caption and also an extra label, so both the number field's caption and the
     * extra field differ from the defaults.
     */
    CORREOSMEXICO(R.string.correoMexicoLabel) {
        @Override
        public Integer getExtraLabel() {
            return R.string.correoMexicoExtra;
        }
    },
    CROATIAPOST,
    CYPRUSPOST,
    CTTPORTUGAL,
    DELHIVERY(R.string.awbNo),
    /**
     * The true argument matches the default, so only the extra label differs here; FedEx likewise
     * passes true.
     */
    DEUTSCHEPOST(true) {
        @Override
        public Integer getExtraLabel() {
            return R.string.deutschePostExtra;
        }
    },
    DHL,
    DHLBRASIL,
    DHLFRANCE,
    DHLESPANHA,
    DHLFORYOU,
    DHLGERMANY,
    DHLGLOBALMAIL,
    DHLSERVICEPOINT,
    DICOMEXPRESS(R.string.awbNo),
    DIRECTLOG(R.string.numeroRemessa),
    DPD(R.string.dpdlabel),
    DPDUK(R.string.dpdlabel),
    DTDCINDIADOMESTIC(R.string.awbNo),
    DTDCINDIAINTL(R.string.awbNo),
    ELTAGREECE,
    EMIRATESPOSTEMS,
    INDONESIANPOSTEMS,
    ENVIALIA,
    ESPEEDPOST,
    ESTAFETAMEXICO,
    FASTWAYCOURIERS,
    FASTWAYCOURIERSIE,
    FASTWAYCOURIERSNZ,
    FedEx(true),
    FEDEXUK,
    FIJIPOST,
    FIRSTFLIGHT,
    FLIPKART {
        @Override
        public Integer getExtraLabel() {
            return R.string.email;
        }
    },
    FLYKING(R.string.flykingLabel),
    FLYTEXPRESS,
    GLOBEFLIGHT,
    GLSGROUP,
    GMSEXPRESS,
    GOLLOG(R.string.awbNo),
    HALCOURIR,
    HELLENICPOST,
    HERMES(R.string.hermesLabel),
    HERMESUK {
        @Override
        public Integer getExtraLabel() {
            return R.string.hermesUkExtra;
        }
    },
    HOMEDELIVERY,
    HONGKONGPOST,
    ICCWORLD,
    INDIANCOURIER(R.string.awbNo),
    INDIAPOST,
    INDIAPOSTINTL,
    INTERLINKEXPRESS(R.string.parcelNo),
    IPARCEL,
    INTLBRIDGE,
    ISRAELPOST,
    JADLOG(R.string.numeroRemessa),
    JAPANPOST,
    JNE,
    KANGAROOMALAYSIA {
        @Override
        public boolean isEnabled() {
            return false;
        }
    },
    /**
     * One of the two constants, with POSTNLINTL, that replace the default layout and
     * EditTextUIControl with their own, so fillView, getExtra and initView work against that
     * layout's views.
     */
    KIALAFRANCE {
        @Override
        public Integer getExtraLabel() {
            return R.string.kialaFranceExtra;
        }

        @Override
        public Integer getExtraLayout() {
            return R.layout.kialafranceextra;
        }

        public UIControl getUIControl() {
            return new KialaFranceUIControl();
        }
    },
    KOREAPOST,
    KURONEKOYAMATO,
    LAPOSTECOURRIERSUIVI,
    LASERSHIP,
    LATVIJASPASTS,
    LBCEXPRESS,
    LIETUVOSPASTAS,
    MRW,
    MULTIPACK,
    NACEX(R.string.nacexLabel),
    NEWZEALANDPOST,
    NEWZEALANDCOURIERS(R.string.nzcLabel) {
        @Override
        public Integer getExtraLabel() {
            return R.string.nzcExtra;
        }
    },
    ONTRAC,
    OVERNIGHTEXPRESS(R.string.awbNo),
    PARCEL2GO,
    PARCELFORCE,
    POLAREXPRESS(R.string.awbNo),
    POSLAJU,
    POSMALAYSIA,
    POSTAROMANA,
    POSTCLUBUSA,
    POSTEITALIANERACCOMANDATA {
        @Override
        public Integer getExtraLabel() {
            return R.string.posteItalianeExtra;
        }
    },
    POSTENSE,
    POSTENNORWAY,
    POSTNL {
        @Override
        public Integer getExtraLabel() {
            return R.string.postnlExtra;
        }
    },
    POSTNLINTL {
        @Override
        public Integer getExtraLabel() {
            return R.string.postnlIntlExtra;
        }

        @Override
        public Integer getExtraLayout() {
            return R.layout.postnlintlextra;
        }

        @Override
        public UIControl getUIControl() {
            return new PostNLIntlUIControl();
        }
    },
    DANMARKPOST,
    PRESTIGE,
    PTT,
    PUROLATOR(R.string.purolatorPin),
    ROYALMAIL,
    RussianPost {
        @Override
        public boolean isEnabled() {
            return false;
        }
    },
    SELEKTVRACHT,
    SERBIAPOST,
    /**
     * Has an extra label, but isExtraRequired returns false, so the extra field is shown yet
     * optional; YODELUK does the same.
     */
    SEUR {
        @Override
        public Integer getExtraLabel() {
            return R.string.seurExtra;
        }

        @Override
        public boolean isExtraRequired() {
            return false;
        }
    },
    /**
     * The only constant constructed with useTrackPackServer set to false.
     */
    SINGPOSTRA(false),
    SINGPOSTSPEEDPOST,
    SKYNETWORLDWIDE,
    SKYXPRESS,
    STARTRACKEXPRESS(R.string.consignmentNo),
    SAGAWAEXPRESS,
    SAIA,
    SAUDIPOST,
    SODEXI,
    SOUTHAFRICADOMESTIC,
    SOUTHAFRICAEMS,
    SPEEDSERVICESCOURIERS(R.string.parcelNo),
    SwissPostInternational,
    TAMCARGO(R.string.tamcargoLabel),
    THAIPOST,
    TIKI,
    TNT,
    TOURLINE,
    TPCINDIA(R.string.consignmentNo),
    UKRAINEPOST,
    UPS,
    USPS,
    XENDEXPRESS,
    YEBHI(R.string.awbNo),
    YODELUK(R.string.parcelNo) {
        @Override
        public Integer getExtraLabel() {
            return R.string.yodelExtra;
        }

        @Override
        public boolean isExtraRequired() {
            return false;
        }
    },
    YANWEN;

    /**
     * String resource id for the tracking-number caption; it is R.string.trackingNumber unless the
     * constant passes another.
     */
    private int trackingNumberLabel;
    private boolean useTrackPackServer;

    public String getName() {
        return getProvider().getName();
    }

    /**
     * Looks up the TrackingProvider constant with the identical name. Enum.valueOf throws
     * IllegalArgumentException if there is none, so renaming a constant on either side breaks this
     * method, getName and getService.
     */
    public TrackingProvider getProvider() {
        return TrackingProvider.valueOf(name());
    }

    /**
     * Resolves the icon by reflection from the constant name lower-cased; for example, FedEx looks
     * up the field R.drawable.fedex. If no such field exists, the launcher icon id set first is
     * returned.
     */
    public int getIcon() {
        int drawableId = R.drawable.ic_launcher;
        try {
            Class<R.drawable> res = R.drawable.class;
            // Fields of R.drawable are static, hence the null instance passed to getInt.
            drawableId = res.getField(this.name().toLowerCase()).getInt(null);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            // Some error occurred with the Resources, the drawableId will be the Default Resource Icon then.
        }
        return drawableId;
    }

    public TrackingService getService() {
        return getProvider().getService();
    }

    /**
     * Used by plain constants: through the chain below they get the default caption and
     * useTrackPackServer set to true.
     */
    TrackingProviderUI() {
        this(R.string.trackingNumber);
    }

    TrackingProviderUI(int trackingNumberLabel) {
        this(trackingNumberLabel, true);
    }

    TrackingProviderUI(boolean useTrackPackServer) {
        this(R.string.trackingNumber, useTrackPackServer);
    }

    TrackingProviderUI(int trackingNumberLabel, boolean useTrackPackServer) {
        this.trackingNumberLabel = trackingNumberLabel;
        this.useTrackPackServer = useTrackPackServer;
    }

    /**
     * Derived only from getExtraLabel, so a constant gains an extra field by overriding that one
     * method; getExtraLayout and getUIControl still return their defaults.
     */
    public boolean hasExtra() {
        return getExtraLabel() != null;
    }

    public boolean isExtraRequired() {
        return true;
    }

    public Integer getExtraLabel() {
        return null;
    }

    /**
     * Every constant except KIALAFRANCE and POSTNLINTL uses this layout for its extra field.
     */
    public Integer getExtraLayout() {
        return R.layout.defaultextra;
    }

    public final Integer getTrackingNumberLabel() {
        return this.trackingNumberLabel;
    }

    /**
     * A new EditTextUIControl is created on every call; KIALAFRANCE and POSTNLINTL return their
     * own controls instead.
     */
    public UIControl getUIControl() {
        return new EditTextUIControl();
    }

    public boolean isUseTrackPackServer() {
        return useTrackPackServer;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Prints "- " plus the provider name for each enabled constant to standard error. It then
     * prints the count of all constants, disabled ones included.
     */
    public static void main(String[] args) {
        TrackingProviderUI[] values = TrackingProviderUI.values();
        for (TrackingProviderUI p : values) {
            if (p.isEnabled()) {
                System.err.println("- " + p.getName());
            }
        }
        System.err.println(values.length);
    }
}

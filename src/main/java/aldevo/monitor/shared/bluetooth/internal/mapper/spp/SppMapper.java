package aldevo.monitor.shared.bluetooth.internal.mapper.spp;

import java.util.HashMap;
import java.util.Map;

import aldevo.monitor.shared.bluetooth.configuration.ErrorCodeMapping;
import aldevo.monitor.shared.bluetooth.configuration.SppMapping;
import aldevo.monitor.shared.bluetooth.configuration.SppMappings;
import aldevo.monitor.shared.bluetooth.configuration.UiVariable;
import aldevo.monitor.shared.bluetooth.internal.mapper.AbstractMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.UiMapper;
import aldevo.monitor.shared.bluetooth.internal.mapper.UiMapperImpl;

public class SppMapper extends AbstractMapper {

    @Override
    public Map<String, Object> mapFrom(Object from) {
        // currently we do not support spp driver mappings it must be done on the client via code
        throw new UnsupportedOperationException("Currently we do not support spp driver mappings it must be done on the client via code");
    }

    @Override
    public void setupFrom(Object from) {
        // no setup required for spp
    }

    public int hackErrorHandling(String name, int errorCode) {
        // translates the first matching device error code of the named variable into the configured one
        outer:
        for( SppMapping sppMapping : mapping().mappings ) {
            if( !sppMapping.aldevoVariable.equals(name) )
                continue;
            // A mapping without error codes is passed over; a later one of the same variable may hold them.
            if( sppMapping.errorCodes == null )
                continue;

            for( ErrorCodeMapping errorCodeMapping : sppMapping.errorCodes ) {
                if( errorCode == errorCodeMapping.fromInt ) {
                    errorCode = errorCodeMapping.toInt;
                    // Only the first match applies; the translated value is not looked up again.
                    break outer;
                }
            }
        }
        return errorCode;
    }

    @Override
    public UiMapper getUiMapper() {
        Map<String,UiVariable> sppNameToVariable = new HashMap<String, UiVariable>();
        // If two mappings share a variable name, the later one's UI entry wins.
        for( SppMapping mapping : mapping().mappings )
            sppNameToVariable.put(mapping.aldevoVariable,mapping.ui);
        return new UiMapperImpl(configuration().widgets,sppNameToVariable);
    }

    @Override
    public byte getShortAldevoVariable(String name) {
        for( SppMapping mapping : mapping().mappings )
            if( mapping.aldevoVariable.equals(name) )
                return mapping.aldevoShortVariable;
        // Sentinel for an unknown name; callers must treat Byte.MIN_VALUE as no mapping.
        return Byte.MIN_VALUE;
    }

    private SppMappings mapping(){
        // Checked only when assertions are enabled; otherwise a null mappings object is returned.
        assert(configuration().sppMappings != null);
        return configuration().sppMappings;
    }
}
